/*
 * Confirm handler for the rename dialog: it submits the typed name for the selected slot, then
 * closes the dialog and clears the selection.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.components.SaveSlotData

internal class RenameConfirmAction(
    private val renameText: MutableState<String>,
    private val storyToRename: MutableState<SaveSlotData?>,
    private val onRenameStory: (SaveSlotData, String) -> Unit,
    private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only text does nothing here, so the dialog stays open.
        if (!renameText.value.isBlank()) {
            storyToRename.value?.let { data ->
                onRenameStory(data, renameText.value)
            }
            showRenameDialog.value = false
            storyToRename.value = null
        }
    }
}
