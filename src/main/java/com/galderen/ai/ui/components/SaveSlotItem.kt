/*
 * Renders one save slot as a card. A tap anywhere on the card calls onLoad directly. The overflow
 * button and the dropdown share one remembered MutableState<Boolean>: DropdownMenu reads
 * showMenu.value for expanded. The same state object is handed to ShowMenuOnAction,
 * ShowMenuOffAction and SaveSlotMenuContent, which is how they share the menu's open flag with
 * this card. Summary and preview lines are added only when present and not blank, so the card's
 * height varies with the data. The time is formatted on each recomposition from saveTime, read as
 * epoch milliseconds, in the device's locale and time zone.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galderen.ai.dnd.save.SaveLoadService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 一个存档文件（SaveLoadService.SaveSlot）：标题、自动/手动存档、时间、角色摘要与预览；
 * 点卡片读取，⋮ 菜单提供读取、导出（onExport 非空时）和删除。
 */
@Composable
internal fun SaveSlotItem(
    slot: SaveLoadService.SaveSlot,
    onLoad: (SaveLoadService.SaveSlot) -> Unit,
    onDelete: (SaveLoadService.SaveSlot) -> Unit,
    onExport: ((SaveLoadService.SaveSlot) -> Unit)?
) {
    // The state object itself is remembered, not only its value, so the handlers built from it
    // stay tied to one flag for the card's lifetime.
    val showMenu = remember { mutableStateOf(false) }
    Card(
        onClick = { onLoad(slot) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the menu button leaves, which keeps
            // the button pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = slot.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The auto-save prefix is joined in front of the timestamp only when isAutoSave is
                // true; manual saves show just the time in the "yyyy-MM-dd HH:mm" pattern.
                Text(
                    text = (if (slot.isAutoSave) "自动存档 · " else "") +
                        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(slot.saveTime)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
                // Null or blank summaries add no line at all, rather than an empty one.
                slot.characterSummary?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                // The preview is limited to two lines and ends in an ellipsis.
                slot.previewText?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Wrapping the button and menu in one Box anchors the dropdown to the button's
            // position.
            Box {
                // remember(showMenu) builds the click handler once for each state object, so
                // recomposition does not create a new one.
                IconButton(onClick = remember(showMenu) { ShowMenuOnAction(showMenu) }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = remember(showMenu) { ShowMenuOffAction(showMenu) }
                ) {
                    // onExport is passed through as it is, null included; the menu content
                    // receives the same showMenu state.
                    SaveSlotMenuContent(slot, onLoad, onDelete, onExport, showMenu)
                }
            }
        }
    }
}
