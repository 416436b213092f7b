package com.galderen.ai.ui.screens.dollhouse

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.galderen.ai.data.emotions.SemanticEmotionGraph
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.components.LoadingIndicator
import com.galderen.ai.ui.screens.UiState
import com.galderen.ai.ui.screens.doll.DollAvatar
import com.galderen.ai.ui.viewmodels.DollhouseViewModel

/**
 * “人偶之家”标签页：列出全部人偶，点击进入详情，可直接开始聊天或删除；右下角按钮创作新人偶
 *
 * 打开时 DollhouseViewModel 会先与云端同步人偶。
 */
@Composable
fun DollhouseScreen(
    onNavigateToDetail: (String) -> Unit,
    onNavigateToChat: (String) -> Unit,
    onNavigateToCreate: () -> Unit,
    viewModel: DollhouseViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val dolls by viewModel.dolls.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    var dollToDelete by remember { mutableStateOf<Doll?>(null) }

    Scaffold(
        topBar = {
            GalderenTopBar("人偶之家")
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNavigateToCreate,
                containerColor = MaterialTheme.colorScheme.primary
            ) {
                // The tint is read from the current MaterialTheme, so the icon follows whichever
                // colour scheme is active.
                Icon(
                    Icons.Default.Add,
                    contentDescription = "创作人偶",
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    ) { padding ->
        when (uiState) {
            UiState.Loading -> LoadingIndicator(modifier = Modifier.padding(padding))
            UiState.Empty -> EmptyDollhouse(
                onNavigateToCreate = onNavigateToCreate,
                modifier = Modifier.padding(padding)
            )
            UiState.Success -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(dolls, key = { it.id }) { doll ->
                    DollCard(
                        doll = doll,
                        onClick = { onNavigateToDetail(doll.id) },
                        onChat = { onNavigateToChat(doll.id) },
                        onDelete = { dollToDelete = doll }
                    )
                }
            }
        }
    }

    dollToDelete?.let { doll ->
        AlertDialog(
            onDismissRequest = { dollToDelete = null },
            title = { Text("删除人偶") },
            text = { Text("确定要删除「${doll.name}」吗？聊天记录、记忆和云端数据会一并删除，且无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteDoll(context, doll)
                    dollToDelete = null
                }) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { dollToDelete = null }) { Text("取消") }
            }
        )
    }
}

@Composable
private fun DollCard(
    doll: Doll,
    onClick: () -> Unit,
    onChat: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DollAvatar(avatar = doll.avatar, name = doll.name)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = doll.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "${doll.getIntimacyLevel()} · ${SemanticEmotionGraph.getIcon(doll.emotion)} ${SemanticEmotionGraph.getDisplayName(doll.emotion)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (doll.personality.isNotBlank()) {
                    Text(
                        text = doll.personality,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            IconButton(onClick = onChat) {
                Icon(
                    Icons.AutoMirrored.Filled.Chat,
                    contentDescription = "和${doll.name}聊天",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "删除${doll.name}",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
private fun EmptyDollhouse(
    onNavigateToCreate: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "人偶之家还空着",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "创作你的第一个人偶，和它聊天、让它陪在桌面上",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = onNavigateToCreate) {
                Text("创作人偶")
            }
        }
    }
}

/**
 * All three callbacks are empty lambdas, so no action in this instance does anything.
 */
@Preview(showBackground = true)
@Composable
fun DollhouseScreenPreview() {
    DollhouseScreen({ }, { }, { })
}
