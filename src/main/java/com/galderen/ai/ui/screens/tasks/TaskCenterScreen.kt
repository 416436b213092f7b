package com.galderen.ai.ui.screens.tasks

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.data.local.entity.TaskStatus
import com.galderen.ai.data.repository.TaskStats
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.components.LoadingIndicator
import com.galderen.ai.ui.viewmodels.ClaimState
import com.galderen.ai.ui.viewmodels.ShareState
import com.galderen.ai.ui.viewmodels.TaskCenterViewModel
import com.galderen.ai.ui.viewmodels.TaskItemUiState
import com.galderen.ai.ui.viewmodels.TasksUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 分享任务的 taskId（TaskCenterViewModel.claimShareTask 领取的任务）
private const val SHARE_TASK_ID = "share_doll"

/**
 * 任务中心：任务统计与任务列表，领取奖励、分享任务
 * userId 未知（≤0，会话尚未读出）时只显示加载中，读出后再加载任务
 */
@Composable
fun TaskCenterScreen(
    userId: Int,
    onNavigateBack: () -> Unit = TaskCenterScreenEmptyAction,
    viewModel: TaskCenterViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val tasksUiState by viewModel.tasksUiState.collectAsState()
    val taskStats by viewModel.taskStats.collectAsState()
    val claimState by viewModel.claimState.collectAsState()
    val shareState by viewModel.shareState.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()

    LaunchedEffect(userId) {
        if (userId > 0) {
            viewModel.setUserId(userId)
        }
    }

    LaunchedEffect(toastMessage) {
        toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    // 系统分享面板关闭后记为分享完成
    val shareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        viewModel.onShareCompleted()
    }
    LaunchedEffect(shareState) {
        if (shareState is ShareState.Sharing) {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "我在 Galderen 创作了自己的AI人偶，快来一起玩吧！")
            }
            shareLauncher.launch(Intent.createChooser(send, "分享人偶"))
        }
    }

    Scaffold(
        topBar = { GalderenTopBar("任务中心", onNavigateBack) }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // 会话读出之前（userId ≤ 0）没有可加载的任务
            val shownState = if (userId <= 0) TasksUiState.Loading else tasksUiState
            when (val state = shownState) {
                is TasksUiState.Loading -> LoadingIndicator()
                is TasksUiState.Error -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(state.message, style = MaterialTheme.typography.bodyLarge)
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(onClick = { viewModel.refreshTasks() }) { Text("重试") }
                }
                is TasksUiState.Success -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    taskStats?.let { stats ->
                        item(key = "stats") { TaskStatsCard(stats) }
                    }
                    if (state.tasks.isEmpty()) {
                        item(key = "empty") {
                            Text(
                                text = "暂无任务",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = 24.dp)
                            )
                        }
                    }
                    items(state.tasks, key = { it.taskId }) { task ->
                        TaskItemCard(
                            task = task,
                            viewModel = viewModel,
                            isClaiming = (claimState as? ClaimState.Loading)?.taskId == task.taskId,
                            shareState = shareState
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TaskStatsCard(stats: TaskStats) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            StatColumn("已完成", "${stats.completedTasks}/${stats.totalTasks}")
            StatColumn("今日获得", "${stats.todayReward} V币")
            StatColumn("累计获得", "${stats.totalReward} V币")
        }
    }
}

@Composable
private fun StatColumn(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
}

@Composable
private fun TaskItemCard(
    task: TaskItemUiState,
    viewModel: TaskCenterViewModel,
    isClaiming: Boolean,
    shareState: ShareState
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    Text(
                        text = task.taskTypeLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = task.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "+${task.reward} V币",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = task.conditionDescription,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    val target = task.targetCount.coerceAtLeast(1)
                    LinearProgressIndicator(
                        progress = { (task.progress.toFloat() / target).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = buildString {
                            append("${task.progress.coerceAtMost(task.targetCount)}/${task.targetCount}")
                            task.expiresAt?.let {
                                append("  截止 ")
                                append(SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(it)))
                            }
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                TaskActionButton(task, viewModel, isClaiming, shareState)
            }
        }
    }
}

@Composable
private fun TaskActionButton(
    task: TaskItemUiState,
    viewModel: TaskCenterViewModel,
    isClaiming: Boolean,
    shareState: ShareState
) {
    when {
        isClaiming -> CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        // 刚完成分享的分享任务，通过 claimShareTask 领取
        task.canClaim && task.taskId == SHARE_TASK_ID && shareState is ShareState.Shared -> Button(
            onClick = { viewModel.claimShareTask() },
            content = taskClaimLabelAlt
        )
        task.canClaim -> Button(
            onClick = remember(viewModel, task) { ClaimTaskAction(viewModel, task) },
            content = taskClaimLabel
        )
        task.status == TaskStatus.CLAIMED -> Text(
            text = "已领取",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        task.taskId == SHARE_TASK_ID -> OutlinedButton(
            onClick = remember(viewModel) { ShareTaskAction(viewModel) },
            enabled = shareState !is ShareState.Sharing,
            content = taskShareLabel
        )
        else -> Text(
            text = "进行中",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun TaskCenterScreenPreview() {
    taskCenterScreenPreview()
}
