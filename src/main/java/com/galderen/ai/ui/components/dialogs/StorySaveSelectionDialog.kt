/*
 * Shows the story save slots in a dialog, together with up to three follow-up dialogs for
 * renaming, deleting and naming a new story. Saved stories fill slots 1..n in list order, and the
 * slots after them up to STORY_SLOT_COUNT appear as empty cards. The follow-up dialogs are not
 * children of the main Dialog. Each one is shown when its own remembered state is set, so they can
 * appear on top of the main dialog while it stays open. Slot numbers are always worked out from a
 * story's position in saveSlots, so the parent must keep that list in slot order.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.galderen.ai.ui.components.SaveSlotData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 故事存档位数量（与 ChatViewModel 新建故事的上限一致） */
private const val STORY_SLOT_COUNT = 5

/**
 * 故事存档选择。存档位编号从 1 开始：saveSlots 依次占 1..n 号，其余为空位。
 *
 * - 点已有存档：onContinueGame(编号)
 * - 存档卡片的删除按钮（确认后）：onResetGame(编号)，清空该存档位
 * - 存档卡片的编辑按钮：改名，onRenameStory(存档, 新名字)（空白名字不接受）
 * - 点空位并输入故事名：onStartNewGame(编号, 名字)
 * - 底部：重新开始当前故事 onRestartGame、退出故事 onExitStory、关闭 onDismiss
 */
@Composable
fun StorySaveSelectionDialog(
    saveSlots: List<SaveSlotData>,
    onContinueGame: (Int) -> Unit,
    onResetGame: (Int) -> Unit,
    onStartNewGame: (Int, String) -> Unit,
    onDismiss: () -> Unit,
    onRestartGame: () -> Unit,
    onExitStory: () -> Unit,
    onRenameStory: (SaveSlotData, String) -> Unit = { _, _ -> }
) {
    // Holds the story being renamed. It is passed to the items builder and to the rename actions,
    // which are the only places it can be set or cleared.
    val storyToRename = remember { mutableStateOf<SaveSlotData?>(null) }
    // Holds the rename field's text. It is passed to the items builder as well as to the rename
    // actions.
    val renameText = remember { mutableStateOf("") }
    val showRenameDialog = remember { mutableStateOf(false) }
    // The delete dialog needs both this story and the flag below to be set before it shows.
    val storyToDelete = remember { mutableStateOf<SaveSlotData?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // 正在新建故事的空位编号（null 表示未打开命名对话框）
    val newGameSlot = remember { mutableStateOf<Int?>(null) }
    // Cleared each time an empty slot is tapped, so a name typed for an earlier slot is not
    // carried over.
    val newGameName = remember { mutableStateOf("") }

    // Turns a list index into a 1-based slot number. A story that is not in saveSlots gives
    // indexOf -1 and so slot 0.
    fun slotNumberOf(story: SaveSlotData): Int = saveSlots.indexOf(story) + 1

    // Continuing a story passes its slot number to onContinueGame, not the SaveSlotData itself.
    val onSelectStory: (SaveSlotData) -> Unit = { story -> onContinueGame(slotNumberOf(story)) }
    // The builder gets the list, the select callback and the rename and delete state holders,
    // which it shares with the dialogs further down.
    val itemsBuilder = StorySaveSelectionDialogItemsBuilder(
        saveSlots, onSelectStory, storyToRename, renameText, showRenameDialog, storyToDelete, showDeleteConfirm
    )
    // For example, two saves give 3..5, which is [3, 4, 5]. With five or more saves the range runs
    // from 6 to 5, which is empty, so no empty cards are shown.
    val emptySlotNumbers = ((saveSlots.size + 1)..STORY_SLOT_COUNT).toList()

    // Dismissing this dialog only calls onDismiss. None of the local rename, delete or new-game
    // state is reset here.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("📚 故事存档", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    "继续一段冒险，或在空存档位开始新的故事",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
                )
                // weight(1f, fill = false) lets the list shrink to fit its content. When the list
                // is long, it takes the leftover height instead, so the button row stays inside
                // the card.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Invoked with the LazyListScope receiver, so the saved-story items come
                    // before the empty-slot items.
                    itemsBuilder(this)
                    // Each key is built from the slot number, so it stays stable when earlier
                    // slots change.
                    items(emptySlotNumbers.size, key = { "empty_slot_${emptySlotNumbers[it]}" }) { index ->
                        val slotNumber = emptySlotNumbers[index]
                        // Tapping an empty slot only opens the naming dialog. onStartNewGame runs
                        // later, from that dialog's confirm button.
                        Card(
                            onClick = {
                                newGameName.value = ""
                                newGameSlot.value = slotNumber
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                            )
                        ) {
                            Text(
                                "➕ 空存档位 $slotNumber · 开始新的故事",
                                modifier = Modifier.padding(16.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
                Spacer(Modifier.size(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Restart only applies to a current story, so it is hidden when there are no
                    // saves.
                    if (saveSlots.isNotEmpty()) {
                        OutlinedButton(onClick = onRestartGame) { Text("🔄 重新开始") }
                        Spacer(Modifier.width(8.dp))
                    }
                    OutlinedButton(onClick = onExitStory) { Text("退出故事") }
                    // This weighted spacer pushes the close button to the end of the row.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
    }

    // 重命名
    if (showRenameDialog.value) {
        // The focus manager is read here, in composable scope, so it can be handed to the Done-key
        // action.
        val focusManager = LocalFocusManager.current
        // Dismissing and the cancel button use the same action type, built from the same two state
        // holders.
        AlertDialog(
            onDismissRequest = RenameDismissAction(showRenameDialog, storyToRename),
            title = { Text("重命名存档") },
            text = {
                OutlinedTextField(
                    value = renameText.value,
                    onValueChange = RenameTextChangeAction(renameText),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = RenameKeyboardDoneAction(focusManager, renameText, storyToRename, onRenameStory, showRenameDialog)
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = RenameConfirmAction(renameText, storyToRename, onRenameStory, showRenameDialog)) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = RenameDismissAction(showRenameDialog, storyToRename)) { Text("取消") }
            }
        )
    }

    // 删除（清空存档位）确认
    val deleting = storyToDelete.value
    // The story is read once into deleting, so the text and the confirm lambda keep using it after
    // close() clears storyToDelete.
    if (showDeleteConfirm.value && deleting != null) {
        // Resets both pieces of delete state. This one lambda serves dismiss, cancel and the
        // confirm path.
        val close = {
            showDeleteConfirm.value = false
            storyToDelete.value = null
        }
        // On confirm, the slot is computed before close() runs. A story that is no longer in the
        // list gives slot 0, and then onResetGame is skipped.
        AlertDialog(
            onDismissRequest = close,
            title = { Text("删除存档") },
            text = { Text("删除「${deleting.title}」后，这个存档位会被清空，冒险进度无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    val slotNumber = slotNumberOf(deleting)
                    close()
                    if (slotNumber > 0) onResetGame(slotNumber)
                }) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = close) { Text("取消") } }
        )
    }

    // 新故事命名
    val slotForNewGame = newGameSlot.value
    // The dialog closes itself by setting newGameSlot back to null before it calls onStartNewGame.
    if (slotForNewGame != null) {
        AlertDialog(
            onDismissRequest = { newGameSlot.value = null },
            title = { Text("新的故事（存档位 $slotForNewGame）") },
            text = {
                OutlinedTextField(
                    value = newGameName.value,
                    onValueChange = { newGameName.value = it },
                    singleLine = true,
                    placeholder = { Text("冒险 $slotForNewGame") }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    newGameSlot.value = null
                    onStartNewGame(slotForNewGame, newGameName.value.trim().ifBlank { "冒险 $slotForNewGame" })
                }) {
                    Text("开始")
                }
            },
            dismissButton = { TextButton(onClick = { newGameSlot.value = null }) { Text("取消") } }
        )
    }
}

/**
 * 存档时间的相对显示：一小时内"刚刚"，一天内"N小时前"，一周内"N天前"，更早为 MM-dd
 * （与 DndChatHandler 的存档列表相同）。
 */
internal fun formatTimestamp(timestamp: Long): String {
    // A timestamp in the future gives a negative diff, so it falls into the "刚刚" branch.
    val diff = System.currentTimeMillis() - timestamp
    return when {
        diff < 3600000 -> "刚刚"
        // Integer division rounds down. For example, 2.5 hours is 9,000,000 ms, and 9,000,000 /
        // 3,600,000 = 2, which shows "2小时前".
        diff < 86400000 -> "${diff / 3600000}小时前"
        diff < 604800000 -> "${diff / 86400000}天前"
        else -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(timestamp))
    }
}
