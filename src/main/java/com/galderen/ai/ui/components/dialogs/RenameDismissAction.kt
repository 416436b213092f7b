/*
 * Dismiss handler for the rename dialog: it hides the dialog and clears the selected slot without
 * calling the rename callback.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.components.SaveSlotData

internal class RenameDismissAction(
    private val showRenameDialog: MutableState<Boolean>,
    private val storyToRename: MutableState<SaveSlotData?>,
) : () -> Unit {
    override fun invoke() {
        showRenameDialog.value = false
        storyToRename.value = null
    }
}
