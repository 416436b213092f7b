/*
 * Shows a multi-select list for a character-creation sub-step, plus a detail dialog for a single
 * item. The caller owns the selection: selectedIds, count and minCount come in, and every change
 * goes out through onToggle, onReset, onConfirm or onDismiss, so this code only reads the set. The
 * only local state is showDetailItem, the item whose details are open. It is handed to the list
 * content and to each card's ⓘ button, and setting it to null closes the detail dialog.
 * subStepCardContent draws one card body and does not handle toggling itself.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 角色创建中的子步骤多选（法术、技能、专长选项……）：最多选 count 项，至少 minCount 项才能确认；
 * 每项可点 ⓘ 查看详细说明。
 */
@Composable
fun SubStepSelectionDialog(
    title: String,
    description: String,
    items: List<SelectableItem>,
    selectedIds: Set<String>,
    count: Int,
    minCount: Int,
    onToggle: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onReset: () -> Unit
) {
    // Null means no detail dialog. A non-null item opens the AlertDialog drawn after the main
    // Dialog.
    val showDetailItem = remember { mutableStateOf<SelectableItem?>(null) }

    // Tapping outside does nothing here. Back still calls onDismiss, the same as 跳过.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (description.isNotBlank()) {
                    Text(
                        description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // For example, 2 chosen with count 3 and minCount 1 reads 已选 2/3（至少 1 项）. With
                // minCount 0 the suffix is dropped.
                Text(
                    text = "已选 ${selectedIds.size}/$count" + if (minCount > 0) "（至少 $minCount 项）" else "",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
                // heightIn caps the list at 420 dp, and weight with fill = false lets it shrink
                // further to leave room for the header and buttons. The item lambda receives count
                // and onToggle along with the selection and showDetailItem.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .heightIn(max = 420.dp),
                    content = SubStepItemsLambda(items, selectedIds, count, onToggle, showDetailItem)
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 重置 only calls onReset; the set changes only if the caller clears it.
                    TextButton(onClick = onReset) { Text("重置") }
                    Spacer(Modifier.weight(1f))
                    // 跳过 uses the same onDismiss as the back button, so this code does not tell
                    // skipping and closing apart.
                    OutlinedButton(onClick = onDismiss) { Text("跳过") }
                    Spacer(Modifier.width(8.dp))
                    // 确认 becomes enabled once the selection reaches minCount, so with minCount 0
                    // it is enabled even when nothing is chosen. count is not checked here.
                    Button(onClick = onConfirm, enabled = selectedIds.size >= minCount) { Text("确认") }
                }
            }
        }
    }

    // 详细说明
    val detail = showDetailItem.value
    // The detail dialog's list content is built from the showDetailItem state, not from the local
    // detail value.
    if (detail != null) {
        AlertDialog(
            onDismissRequest = { showDetailItem.value = null },
            title = { Text(detail.name) },
            text = {
                LazyColumn(content = SubStepSelectionDialogListContent(showDetailItem))
            },
            confirmButton = {
                TextButton(onClick = { showDetailItem.value = null }) { Text("关闭") }
            },
            dismissButton = {
                // 在说明里直接选中/取消；已选满时只能取消已选项
                val isSelected = detail.id in selectedIds
                if (!detail.disabled && (isSelected || selectedIds.size < count)) {
                    // The select button appears only for an enabled item that is already chosen,
                    // or while fewer than count are chosen. For example, with count 2 and 2
                    // chosen, only the two chosen items offer 取消选择, and the others show no button.
                    TextButton(onClick = SubStepSelectionDialogToggleAction(onToggle, detail)) {
                        Text(if (isSelected) "取消选择" else "选择")
                    }
                }
            }
        )
    }
}

/**
 * 子步骤选项卡片的内容：勾选框、名称与简介；不可选时显示原因；ⓘ 打开详细说明。
 *
 * @param maxReached 已选满且本项未选中（此时卡片不可点）
 */
@Composable
internal fun subStepCardContent(
    item: SelectableItem,
    maxReached: Boolean,
    isSelected: Boolean,
    showDetailItem: MutableState<SelectableItem?>
) {
    // Only the card body is drawn here. maxReached just greys the checkbox and does not block
    // clicks inside this function.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onCheckedChange = null makes the checkbox display-only. It is greyed when the item is
        // disabled or the limit is reached.
        Checkbox(
            checked = isSelected,
            onCheckedChange = null,
            enabled = !item.disabled && !maxReached
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            // A longer brief description is cut at two lines.
            if (item.briefDescription.isNotBlank()) {
                Text(
                    item.briefDescription,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2
                )
            }
            // The reason appears only for a disabled item whose reason is non-blank.
            if (item.disabled && item.disabledReason.isNotBlank()) {
                Text(item.disabledReason, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
            }
        }
        // The ⓘ button has no enabled condition, so details open even for disabled or over-limit
        // items.
        IconButton(onClick = SubStepSelectionDialogSelectAction(item, showDetailItem), modifier = Modifier.size(36.dp)) {
            Icon(Icons.Outlined.Info, contentDescription = "查看说明")
        }
    }
}
