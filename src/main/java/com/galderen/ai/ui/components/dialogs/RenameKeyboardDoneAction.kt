/*
 * Keyboard Done handler for the rename field: it uses the same submit rule as the confirm action,
 * then clears focus.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.galderen.ai.ui.components.SaveSlotData

internal class RenameKeyboardDoneAction(
    private val focusManager: FocusManager,
    private val renameText: MutableState<String>,
    private val storyToRename: MutableState<SaveSlotData?>,
    private val onRenameStory: (SaveSlotData, String) -> Unit,
    private val showRenameDialog: MutableState<Boolean>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        if (!renameText.value.isBlank()) {
            // With no slot selected, the callback is skipped but the dialog still closes.
            storyToRename.value?.let { data ->
                onRenameStory(data, renameText.value)
            }
            showRenameDialog.value = false
            storyToRename.value = null
        }
        // This runs even for blank text, so Done on an empty field drops focus while the dialog
        // stays open.
        focusManager.clearFocus()
    }
}
