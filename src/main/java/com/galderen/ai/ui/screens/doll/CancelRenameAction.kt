/*
 * Dismiss handler for the rename dialog: setting the model-id state to null hides the dialog, and
 * the typed text resets to empty.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState

internal class CancelRenameAction(
                                private val showRenameDialog: MutableState<String?>,
                                private val renameText: MutableState<String>) : () -> Unit {
    override fun invoke() {
        showRenameDialog.value = null
        renameText.value = ""
    }
}
