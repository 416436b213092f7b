/*
 * Shows one character's inventory as a dialog: the parsed item list, a detail panel with actions
 * for the selected item, and a second dialog for choosing how many to discard. The parsed list is
 * cached per inventoryJson string. selectedItem holds the chosen entry and is matched again by
 * name whenever the list is parsed again, so the same item stays selected or the selection clears
 * once the item is gone. Equip and discard call the caller's callbacks with the item name, and
 * discard also passes the count. Use goes through UseSelectedItemAction. ItemRow and
 * ItemDetailPanel each draw a single row or the detail card.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.ui.components.dialogs.steps.FlowRowLayout

/**
 * 物品栏：列出 character.inventoryJson 中的物品。点选一件显示详情（ItemDescriptions），
 * 并可装备、使用（仅消耗品）或丢弃（可选数量）。
 *
 * @param onEquipItem 装备选中的物品（参数为物品名）
 * @param onItemClick 选中某件物品（物品名，在列表中的位置）
 * @param onUseItem 使用消耗品（物品名）
 * @param onDiscardItem 丢弃物品（物品名，数量）
 */
@Composable
fun StoryInventoryDialog(
    character: DndCharacter?,
    onDismiss: () -> Unit,
    onEquipItem: (String) -> Unit,
    onItemClick: (String, Int) -> Unit = IgnoreTextAndIndex,
    onUseItem: (String) -> Unit = IgnoreText,
    onDiscardItem: (String, Int) -> Unit = IgnoreTextAndIndex
) {
    // Parsed again only when the inventoryJson string changes. A null character passes null to
    // parseInventoryItems, and an empty result shows 背包是空的 instead of the list.
    val inventory = remember(character?.inventoryJson) { parseInventoryItems(character?.inventoryJson) }
    // The state object itself, not its value, is handed to the list content and the use action, so
    // they can read and change the selection.
    val selectedItem = remember { mutableStateOf<InventoryItem?>(null) }
    // Drives the discard-quantity AlertDialog below, which is only drawn while this is true and an
    // item is selected.
    val showDiscardDialog = remember { mutableStateOf(false) }

    // 物品栏变化后（装备、使用、丢弃），选中项按名字对应到新列表
    LaunchedEffect(inventory) {
        // Matching by name is needed because a freshly parsed list holds new objects. For example,
        // after discarding 2 of 5 torches the new entry with quantity 3 becomes selected, and
        // after discarding the last one the selection becomes null. With duplicate names, the
        // first matching entry wins.
        selectedItem.value = selectedItem.value?.let { old -> inventory.firstOrNull { it.name == old.name } }
    }
    // 选中一件物品时通知调用方一次
    val selected = selectedItem.value
    // Keyed on the name, so a re-parse that keeps the same name does not fire onItemClick again.
    // The position comes from indexOf on the current list and is -1 when no equal element is
    // found.
    LaunchedEffect(selected?.name) {
        if (selected != null) {
            onItemClick(selected.name, inventory.indexOf(selected))
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "🎒 物品栏" + if (character != null) "（${character.name}）" else "",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.size(12.dp))
                // An empty list replaces the LazyColumn with a hint, but the detail panel and 关闭
                // below are still composed.
                if (inventory.isEmpty()) {
                    Text(
                        "背包是空的",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    // weight with fill = false lets the list shrink to its content while keeping
                    // the detail panel and 关闭 inside the card. The content lambda comes from
                    // InventoryLazyListContent, which is given the inventory and the selection
                    // state.
                    LazyColumn(
                        modifier = Modifier.weight(1f, fill = false),
                        content = InventoryLazyListContent(inventory, selectedItem)
                    )
                }

                // 选中物品的详情与操作
                if (selected != null) {
                    // The panel and buttons read the local selected value taken at the top of this
                    // composition, not selectedItem directly.
                    Spacer(Modifier.size(8.dp))
                    ItemDetailPanel(selected)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // 使用 appears only when ItemDescriptions reports the name as consumable. 丢弃
                        // and 装备 are shown for every selected item.
                        if (ItemDescriptions.isConsumable(selected.name)) {
                            OutlinedButton(onClick = UseSelectedItemAction(onUseItem, selectedItem)) {
                                Text("使用")
                            }
                            Spacer(Modifier.width(6.dp))
                        }
                        // The click action is remembered per showDiscardDialog state object, so
                        // the same instance is reused across recompositions.
                        OutlinedButton(onClick = remember(showDiscardDialog) { ShowDiscardDialogAction(showDiscardDialog) }) {
                            Text("丢弃", color = MaterialTheme.colorScheme.error)
                        }
                        Spacer(Modifier.width(6.dp))
                        // Only the name is passed, and nothing here checks whether the item can be
                        // equipped.
                        Button(onClick = { onEquipItem(selected.name) }) {
                            Text("装备")
                        }
                    }
                }

                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("关闭")
                }
            }
        }
    }

    // 丢弃数量
    if (showDiscardDialog.value && selected != null) {
        // This state exists only while the discard dialog is composed, so each opening starts at
        // 1. The selected key also resets it to 1 if a different or re-parsed item becomes
        // selected while the dialog is open.
        val quantity = remember(selected) { mutableIntStateOf(1) }
        val onQuantityChange: (Int) -> Unit = { quantity.intValue = it }
        // Confirm first hides this dialog and then reports the name and chosen count. Dismissing
        // or pressing 取消 only hides it and reports nothing.
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            title = { Text("丢弃 ${selected.name}") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both step actions receive the current count as a plain value and write back
                    // through onQuantityChange. The increase action also gets selected, whose
                    // quantity is the figure shown after the slash.
                    TextButton(onClick = DecreaseQuantityAction(quantity.intValue, onQuantityChange)) { Text("－") }
                    // For example, 2 / 5 means 2 of the 5 held will be discarded.
                    Text("${quantity.intValue} / ${selected.quantity}", style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = IncreaseQuantityAction(quantity.intValue, selected, onQuantityChange)) { Text("＋") }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showDiscardDialog.value = false
                    onDiscardItem(selected.name, quantity.intValue)
                }) {
                    Text("丢弃", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog.value = false }) { Text("取消") }
            }
        )
    }
}

/** 物品栏中的一行：名称 ×数量、类别 */
@Composable
internal fun ItemRow(
    item: InventoryItem,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The whole card is the click target. A selected row uses primaryContainer, and other rows use
    // surfaceVariant at 40% alpha.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all leftover width, which keeps the category and count at
            // the right edge.
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
            // A null or blank category skips both the label and its spacer, so the count follows
            // the name directly.
            if (!item.category.isNullOrBlank()) {
                Text(
                    text = item.category,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
                Spacer(Modifier.width(8.dp))
            }
            // The count always shows, for example ×1 for a single item.
            Text(text = "×${item.quantity}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 物品详情：类别、标签、描述与数值 */
@Composable
private fun ItemDetailPanel(item: InventoryItem) {
    // The lookup reruns only when the name changes, not when the quantity does.
    val detail = remember(item.name) { ItemDescriptions.getDetail(item.name) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.4f))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("${detail.name} · ${detail.category}", style = MaterialTheme.typography.titleSmall)
            if (detail.tags.isNotEmpty()) {
                FlowRowLayout(hGap = 0.dp, vGap = 0.dp) {
                    // ItemDetailTag(tag) returns a composable, which is invoked immediately for
                    // each tag.
                    detail.tags.forEach { tag -> ItemDetailTag(tag)() }
                }
            }
            // A non-blank description on the inventory entry wins. A null or whitespace-only one
            // falls back to the text from ItemDescriptions.
            Text(
                text = item.description?.takeIf { it.isNotBlank() } ?: detail.description,
                style = MaterialTheme.typography.bodySmall
            )
            // The stats line is omitted when blank.
            if (detail.stats.isNotBlank()) {
                Text(detail.stats, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}
