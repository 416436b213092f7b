/*
 * Renders one save slot of a lazy list by its index, passing every callback unchanged to
 * SaveSlotItem.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galderen.ai.dnd.save.SaveLoadService

@Composable
internal fun LazyItemScope.SaveSlotItemContent(
    items: List<SaveLoadService.SaveSlot>,
    index: Int,
    onLoad: (SaveLoadService.SaveSlot) -> Unit,
    onDelete: (SaveLoadService.SaveSlot) -> Unit,
    onExport: ((SaveLoadService.SaveSlot) -> Unit)?,
) {
    // The index must lie within items; otherwise the list lookup throws.
    val slot = items[index]
    SaveSlotItem(
        slot = slot,
        onLoad = onLoad,
        onDelete = onDelete,
        onExport = onExport
    )
}
