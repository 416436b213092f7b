/*
 * Builds the dropdown entries for one save slot inside a menu's column. Each entry first sets the
 * shared showMenu state to false and only then runs its callback with the slot. This means the
 * menu is already marked closed by the time load, export or delete work begins.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galderen.ai.dnd.save.SaveLoadService.SaveSlot

@Composable
internal fun ColumnScope.SaveSlotMenuContent(
    slot: SaveSlot,
    onLoad: (SaveSlot) -> Unit,
    onDelete: (SaveSlot) -> Unit,
    onExport: ((SaveSlot) -> Unit)?,
    showMenu: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text("Load") },
        onClick = {
            setShowMenu(showMenu, false)
            onLoad(slot)
        },
        leadingIcon = { Icon(Icons.Default.FolderOpen, contentDescription = "Load") }
    )
    // A null onExport leaves out the Export entry, so the menu then shows only Load and Delete.
    if (onExport != null) {
        DropdownMenuItem(
            text = { Text("Export") },
            onClick = {
                setShowMenu(showMenu, false)
                onExport(slot)
            },
            leadingIcon = { Icon(Icons.Default.CloudUpload, contentDescription = "Export") }
        )
    }
    // Delete always comes last: after Load, and after Export when it is present.
    DropdownMenuItem(
        text = { Text("Delete") },
        onClick = {
            setShowMenu(showMenu, false)
            onDelete(slot)
        },
        leadingIcon = { Icon(Icons.Default.DeleteForever, contentDescription = "Delete") }
    )
}
