/*
 * Draws a chat input bar with a press-and-hold voice button, an inspiration suggestions menu, a
 * text field capped at 500 characters, send and attach buttons, and a row of pending image
 * thumbnails with a full-screen preview. The caller owns the text, the recording and processing
 * flags, the inspiration state and the image list, and gets every change back through callbacks.
 * The bar keeps only three pieces of local state: whether the menu is open, whether the length
 * dialog shows, and which image is being previewed. Opening the menu calls onInspirationRequest,
 * and the state the caller then passes back decides what the menu lists.
 */
package com.galderen.ai.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.galderen.ai.ui.theme.GalderenTheme

/** 灵感建议图标 */
@Composable
private fun InspirationIcon() {
    Text(text = "💡", style = MaterialTheme.typography.titleMedium)
}

/** 附件图标 */
@Composable
private fun AttachmentIcon() {
    Icon(
        imageVector = Icons.Filled.AttachFile,
        contentDescription = "图片附件（可选）",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** 发送图标 */
@Composable
private fun SendIcon(value: String, pendingImageUris: List<*>, isRecording: Boolean) {
    // Same rule as the send button's enabled flag, so the icon is tinted primary exactly when a
    // tap would send. For example, a value of "  " with no images gives false, while "" with one
    // image gives true unless recording.
    val canSend = (value.isNotBlank() || pendingImageUris.isNotEmpty()) && !isRecording
    Icon(
        imageVector = Icons.Filled.Send,
        contentDescription = "发送",
        tint = if (canSend) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** 占位符文字 */
@Composable
private fun PlaceholderText() {
    Text(text = "输入消息...", style = MaterialTheme.typography.bodyMedium)
}

/** 底部弹窗项文字 */
@Composable
private fun EmptyText() {
    Text(text = "暂无灵感", style = MaterialTheme.typography.bodyMedium)
}

/** 加载中文字 */
@Composable
private fun LoadingText() {
    Text(text = "加载中...", style = MaterialTheme.typography.bodyMedium)
}

/** 错误提示文字 */
@Composable
private fun ErrorText() {
    Text(
        text = "获取灵感失败，点击重试",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.error
    )
}

/** 无上下文文字 */
@Composable
private fun NoContextText() {
    Text(text = "开始新对话以获取灵感", style = MaterialTheme.typography.bodyMedium)
}

/** 长度限制对话框确认 */
@Composable
private fun LengthLimitConfirm(onConfirm: () -> Unit) {
    TextButton(onClick = onConfirm) {
        Text(text = "确定")
    }
}

/** 长度限制对话框标题 */
@Composable
private fun LengthLimitTitle() {
    Text(text = "提示")
}

/** 长度限制对话框文字 */
@Composable
private fun LengthLimitText() {
    // The 500 here matches the limit checked in onDisplayValueChange inside ChatInputBar.
    Text(text = "消息超过500字限制")
}

/** 关闭图标 */
@Composable
private fun CloseIcon() {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭预览",
        tint = Color.White
    )
}

/** 输入栏主体 */
@Composable
fun ChatInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onVoicePressStart: () -> Unit,
    onVoicePressEnd: () -> Unit,
    onAttachmentClick: () -> Unit = {},
    isRecording: Boolean = false,
    isProcessingVoice: Boolean = false,
    inspirationState: InspirationState = InspirationState.Idle,
    onInspirationRequest: () -> Unit = {},
    hasConversationContext: Boolean = false,
    pendingImageUris: List<Uri> = emptyList(),
    onRemoveImage: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Toggled by the inspiration button and cleared by any menu dismissal or item click; it also
    // keys the LaunchedEffect below.
    var showInspirationMenu by remember { mutableStateOf(false) }
    // Set only when an edit would exceed 500 characters; cleared by dismissing the dialog or
    // pressing its confirm button.
    var showLengthLimitDialog by remember { mutableStateOf(false) }

    // 硬编码的静态选项（无对话上下文且未加载出结果时显示）
    val staticOptions = listOf(
        InspirationOption("你是谁？", false),
        InspirationOption("给我讲个故事吧", false),
        InspirationOption("你在做什么？", false)
    )

    // 菜单展开时请求灵感数据
    LaunchedEffect(showInspirationMenu) {
        // The effect restarts on every change of showInspirationMenu, but it requests data only on
        // the open transition, so every reopening, including after an error, fires a new request.
        if (showInspirationMenu) {
            onInspirationRequest()
        }
    }

    // 根据 inspirationState 动态计算展示的选项列表
    val inspirationOptions = when (inspirationState) {
        is InspirationState.Success -> inspirationState.options
        is InspirationState.Empty -> emptyList()
        is InspirationState.Error -> emptyList()
        else -> if (hasConversationContext) emptyList() else staticOptions
    }

    Box(
        modifier = modifier.fillMaxWidth()
    ) {
        // Held inside the Box so it lives as long as the bar; a non-null value opens the preview
        // dialog at the end of this Box.
        var previewImageUri by remember { mutableStateOf<Uri?>(null) }

        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                // 待发送图片缩略图（支持多张）
                if (pendingImageUris.isNotEmpty()) {
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The index passed to onRemoveImage is the position in the current
                        // pendingImageUris list, so the caller removes by position.
                        itemsIndexed(pendingImageUris) { index, uri ->
                            PendingImageThumbnail(
                                uri = uri,
                                onClick = { previewImageUri = uri },
                                onRemove = { onRemoveImage(index) }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                // 语音按钮 - 长按录音，松开发送
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .pointerInput(Unit) {
                            // onPress runs start, then suspends in tryAwaitRelease until the
                            // finger lifts or the gesture is cancelled, and calls onVoicePressEnd
                            // in both cases. A start is therefore always paired with an end.
                            detectTapGestures(
                                onPress = {
                                    onVoicePressStart()
                                    tryAwaitRelease()
                                    onVoicePressEnd()
                                }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // While the caller is processing voice, a spinner replaces the icon. Otherwise
                    // the icon switches to a red stop icon during recording.
                    if (isProcessingVoice) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                            contentDescription = "按住说话，松开发送",
                            tint = if (isRecording) Color.Red else MaterialTheme.colorScheme.primary
                        )
                    }
                }

                Spacer(modifier = Modifier.width(2.dp))

                // 灵感建议按钮 - 弹出底部快捷询问弹窗
                IconButton(
                    onClick = { showInspirationMenu = !showInspirationMenu },
                    modifier = Modifier.size(48.dp)
                ) {
                    InspirationIcon()
                }

                Spacer(modifier = Modifier.width(2.dp))

                // 文本输入框
                val displayValue = if (isRecording) "正在录音..." else value
                val onDisplayValueChange = { newValue: String ->
                    if (newValue.length > 500) {
                        showLengthLimitDialog = true
                    } else {
                        onValueChange(newValue)
                    }
                }

                // maxLines 4 lets the field grow up to four lines; weight(1f) gives it all width
                // left after the four 48dp buttons and spacers.
                GalderenTextField(
                    value = displayValue,
                    onValueChange = onDisplayValueChange,
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        PlaceholderText()
                    },
                    maxLines = 4,
                    enabled = !isRecording
                )

                // 长度限制对话框
                if (showLengthLimitDialog) {
                    // Placed inside the Row, but AlertDialog opens in its own window, so its
                    // position in the layout does not matter.
                    AlertDialog(
                        onDismissRequest = { showLengthLimitDialog = false },
                        title = {
                            LengthLimitTitle()
                        },
                        text = {
                            LengthLimitText()
                        },
                        confirmButton = {
                            LengthLimitConfirm(onConfirm = { showLengthLimitDialog = false })
                        }
                    )
                }

                Spacer(modifier = Modifier.width(2.dp))

                // 发送按钮
                val canSend = (value.isNotBlank() || pendingImageUris.isNotEmpty()) && !isRecording
                // The callback gets no arguments; the caller sends its own value and
                // pendingImageUris.
                IconButton(
                    onClick = onSend,
                    modifier = Modifier.size(48.dp),
                    enabled = canSend
                ) {
                    SendIcon(value, pendingImageUris, isRecording)
                }

                Spacer(modifier = Modifier.width(2.dp))

                // 附件按钮
                IconButton(
                    onClick = onAttachmentClick,
                    modifier = Modifier.size(48.dp)
                ) {
                    AttachmentIcon()
                }
            }
            }
        }

        // 底部弹窗 - 灵感建议（异步加载 + 降级）
        DropdownMenu(
            expanded = showInspirationMenu,
            onDismissRequest = { showInspirationMenu = false },
            modifier = Modifier.align(Alignment.BottomStart)
        ) {
            when (inspirationState) {
                is InspirationState.Loading -> {
                    // The click does nothing, so the menu stays open while loading.
                    DropdownMenuItem(
                        text = { LoadingText() },
                        onClick = {}
                    )
                }
                is InspirationState.Error -> {
                    // Clicking only closes the menu; reopening it triggers a new request through
                    // the LaunchedEffect.
                    DropdownMenuItem(
                        text = { ErrorText() },
                        onClick = {
                            showInspirationMenu = false
                        }
                    )
                }
                is InspirationState.Empty -> {
                    DropdownMenuItem(
                        text = { EmptyText() },
                        onClick = {
                            showInspirationMenu = false
                        }
                    )
                }
                else -> {
                    // Idle/Success 状态
                    if (inspirationOptions.isEmpty() && hasConversationContext) {
                        // 有上下文但暂无选项
                        DropdownMenuItem(
                            text = {
                                NoContextText()
                            },
                            onClick = { showInspirationMenu = false }
                        )
                    } else {
                        // 显示选项列表
                        inspirationOptions.forEach { option ->
                            DropdownMenuItem(
                                text = {
                                    Text(text = option.text)
                                },
                                onClick = {
                                    onValueChange(option.text)
                                    showInspirationMenu = false
                                }
                            )
                        }
                    }
                }
            }
        }

        // 图片预览对话框（点击缩略图时触发）
        if (previewImageUri != null) {
            // A delegated local var cannot be smart-cast after the null check, so it is read once
            // into uri for the dialog content.
            val uri = previewImageUri!!
            Dialog(
                onDismissRequest = { previewImageUri = null },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                // Tapping anywhere on the dark backdrop, including the image, clears
                // previewImageUri and closes the preview, as do the close button and the back
                // action.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.9f))
                        .clickable { previewImageUri = null },
                    contentAlignment = Alignment.Center
                ) {
                    // ContentScale.Fit shows the whole image inside the padded width without
                    // cropping.
                    AsyncImage(
                        model = uri,
                        contentDescription = "图片预览",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentScale = ContentScale.Fit
                    )
                    IconButton(
                        onClick = { previewImageUri = null },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(16.dp)
                    ) {
                        CloseIcon()
                    }
                }
            }
        }
    }
}

/** 预览 */
@Preview(showBackground = true)
@Composable
fun ChatInputBarPreview() {
    GalderenTheme {
        Column(modifier = Modifier.fillMaxSize()) {
            Spacer(modifier = Modifier.height(200.dp))
            // Only the required callbacks are given, so the preview shows the idle state with no
            // images, no recording and no context.
            ChatInputBar(
                value = "你好，Galderen！",
                onValueChange = {},
                onSend = {},
                onVoicePressStart = {},
                onVoicePressEnd = {},
                onAttachmentClick = {}
            )
        }
    }
}
