/*
 * Shows the stored conversation with one doll as a searchable list grouped by date, and offers
 * selection, deletion, clearing and export, all through ChatHistoryViewModel. The view model is
 * initialised with dollId, and the screen renders from its uiState. isSelectionMode picks the top
 * bar and enables a back handler, and searchQuery fills the search box. filteredMessages decides
 * between the empty message and the grouped list, while a loading flag takes precedence over both.
 * Errors from any action surface as a toast and are then cleared. Clearing everything needs
 * confirmation in a dialog whose open flag lives in remembered local state.
 */
package com.galderen.ai.ui.screens.chat

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 聊天历史：按日期分组列出与某个人偶的全部消息，可搜索、多选删除、清空和导出。
 *
 * 长按一条消息进入选择模式；选择模式下点按切换选中，顶栏提供全选和删除。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatHistoryScreen(
    dollId: String,
    onNavigateBack: () -> Unit,
    viewModel: ChatHistoryViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Kept as a State object rather than read through a delegate, so the helpers below can receive
    // the holder and read uiState.value themselves.
    val uiState = viewModel.uiState.collectAsState()
    // Survives recomposition but not activity recreation, so an open clear dialog closes on
    // rotation.
    val showClearConfirmDialog = remember { mutableStateOf(false) }

    // Runs on entry, after activity recreation, and whenever dollId changes, so initialize must
    // cope with being called again for the same id.
    LaunchedEffect(dollId) {
        viewModel.initialize(dollId)
    }

    // 错误提示
    val errorMessage = uiState.value.errorMessage
    // Keyed on the message text, so the effect reruns only when the text changes; the null case
    // does nothing.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }

    // 选择模式下返回键先退出选择
    BackHandler(enabled = uiState.value.isSelectionMode) {
        // Enabled only in selection mode; otherwise back is left to the next handler, such as
        // navigation.
        viewModel.clearSelection()
    }

    Scaffold(
        topBar = {
            if (uiState.value.isSelectionMode) {
                // In the selection bar, the title counts selectedMessages; for example, three
                // picked messages read 已选择 3 条.
                TopAppBar(
                    title = { Text("已选择 ${uiState.value.selectedMessages.size} 条") },
                    navigationIcon = {
                        IconButton(onClick = { viewModel.clearSelection() }) {
                            Icon(Icons.Default.Close, contentDescription = "取消选择")
                        }
                    },
                    actions = {
                        IconButton(onClick = { viewModel.selectAllMessages() }) {
                            Icon(Icons.Default.SelectAll, contentDescription = "全选")
                        }
                        IconButton(
                            onClick = { viewModel.deleteSelectedMessages() },
                            enabled = uiState.value.selectedMessages.isNotEmpty()
                        ) {
                            // The button is disabled while selectedMessages is empty, so it cannot
                            // call deleteSelectedMessages with nothing selected.
                            Icon(Icons.Default.Delete, contentDescription = "删除所选")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        navigationIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        actionIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                )
            } else {
                // A blank dollName, e.g. "" or "  ", falls back to the generic title. The actions
                // helper receives the State holder and the dialog flag rather than plain values.
                GalderenTopBar(
                    title = uiState.value.dollName.ifBlank { "聊天记录" },
                    onBackClick = onNavigateBack,
                    actions = {
                        ChatHistoryTopBarActions(viewModel, context, uiState, showClearConfirmDialog)
                    }
                )
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // 搜索框
            val onSearchQueryChange = remember(viewModel) { ChatHistorySearchQueryChange(viewModel) }
            // Both callbacks are remembered per view model, so the text field and the icon get the
            // same instances across recompositions.
            val onClearSearch = remember(viewModel) { ChatHistoryClearSearchQuery(viewModel) }
            // The box shows uiState.searchQuery, so each keystroke appears only after the view
            // model stores it.
            OutlinedTextField(
                value = uiState.value.searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("搜索聊天记录") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (uiState.value.searchQuery.isNotEmpty()) {
                        // The clear button exists only while the query is non-empty.
                        IconButton(onClick = onClearSearch) {
                            Icon(Icons.Default.Clear, contentDescription = "清除搜索")
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(24.dp)
            )

            Box(modifier = Modifier.fillMaxSize()) {
                // Loading is checked first, so the spinner replaces the list even when messages
                // are already present.
                when {
                    uiState.value.isLoading -> {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                    uiState.value.filteredMessages.isEmpty() -> {
                        // An empty result reads differently depending on isSearchActive, so an
                        // unmatched search is not mistaken for an empty history.
                        Text(
                            text = if (uiState.value.isSearchActive) "没有找到相关记录" else "暂无聊天记录",
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                    else -> {
                        // Regrouped whenever the visible messages change.
                        val grouped = remember(uiState.value.filteredMessages) { viewModel.getGroupedMessages() }
                        // getGroupedMessages reads from the view model, not from the remembered
                        // key; the key only decides when it is called again.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Lazy list keys must be unique, so each date may head only one group,
                            // and a repeated date would crash the list. Each group adds one header
                            // item followed by its messages.
                            grouped.forEach { (date, messages) ->
                                item(key = "date_$date") {
                                    ChatHistoryDateHeaderItem(date)
                                }
                                // Key and content type are per-index functions over this group's
                                // list, built from the shared key and content-type helpers.
                                items(
                                    count = messages.size,
                                    key = ChatHistoryItemKey(ChatHistoryMessageKey, messages),
                                    contentType = ChatHistoryContentType(ChatHistoryNullContentType, messages)
                                ) { index ->
                                    ChatHistoryItemContent(messages, index, uiState, viewModel)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 清空确认
    if (showClearConfirmDialog.value) {
        // Dismissing or cancelling only hides the dialog. Confirming hides it first and then calls
        // deleteAllMessages once.
        AlertDialog(
            onDismissRequest = { showClearConfirmDialog.value = false },
            title = { Text("删除聊天记录") },
            text = { Text("确定要删除与该人偶的全部聊天记录吗？此操作无法撤销。") },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirmDialog.value = false
                    viewModel.deleteAllMessages()
                }) {
                    // The error color marks the irreversible action.
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirmDialog.value = false }) {
                    Text("取消")
                }
            }
        )
    }
}

/**
 * 日期分组标题（"今天"、"昨天" 或 yyyy-MM-dd）
 */
@Composable
internal fun DateHeader(date: String) {
    // A full-width centred box holds the label. The date text is shown as given, with no
    // formatting here.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here: clip before background gives the fill rounded corners, and
        // padding after background puts the space inside the pill.
        Text(
            text = date,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * 一条历史消息：头像、发送者、时间和内容。
 *
 * @param onToggle 点按（仅选择模式下切换选中）
 * @param onStartSelection 长按（进入选择模式并选中本条）
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageItem(
    message: Message,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    dollAvatar: String,
    userAvatar: String,
    onToggle: () -> Unit,
    onStartSelection: () -> Unit
) {
    // Formatted once per timestamp; for example, a message sent at 14:05 local time shows 14:05.
    val timeText = remember(message.timestamp) {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp))
    }
    // Parsed as isUser ? "我" : (senderName ?: "人偶"), so a null senderName on a doll message falls
    // back to the default.
    val senderName = if (message.isUser) "我" else message.senderName ?: "人偶"
    val contentText = when (message.messageType) {
        // trim drops the trailing space when content is empty, so an image with no caption shows
        // just [图片].
        MessageType.IMAGE -> "[图片] ${message.content}".trim()
        // Files prefer fileName and fall back to content; for example, a null fileName with
        // content a.pdf gives [文件] a.pdf. There is no trim in this branch.
        MessageType.DOCUMENT, MessageType.FILE -> "[文件] ${message.fileName ?: message.content}"
        MessageType.VOICE -> "[语音] ${message.content}".trim()
        else -> message.content
    }

    // A tap always calls onToggle and a long press always calls onStartSelection. Whether a tap
    // does anything outside selection mode depends on the lambda the caller passes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isSelected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                else MaterialTheme.colorScheme.surface
            )
            .combinedClickable(onClick = onToggle, onLongClick = onStartSelection)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        if (isSelectionMode) {
            // The checkbox ignores its new value and calls onToggle, so the checkbox and a row tap
            // change selection through one path.
            Checkbox(checked = isSelected, onCheckedChange = { onToggle() })
            Spacer(Modifier.width(4.dp))
        }
        // Picks the avatar URL by sender. A blank URL shows the sender's first character instead,
        // e.g. 我 for the user.
        val avatar = if (message.isUser) userAvatar else dollAvatar
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.secondaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // AsyncImage loads the string as its model and crops it into the 36dp circle.
            if (avatar.isNotBlank()) {
                AsyncImage(
                    model = avatar,
                    contentDescription = senderName,
                    modifier = Modifier.size(36.dp),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(
                    text = senderName.take(1),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSecondaryContainer
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize so the time stays
                // visible, while a short name keeps its natural width.
                Text(
                    text = senderName,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (message.isUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = timeText,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            Spacer(Modifier.size(2.dp))
            // No maxLines is set, so long messages show in full.
            Text(
                text = contentText,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
