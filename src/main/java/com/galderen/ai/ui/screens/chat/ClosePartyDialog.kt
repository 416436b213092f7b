/*
 * Callback that hides the party dialog by clearing its shared visibility flag.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Close party dialog
 */
internal class ClosePartyDialog(
    private val showPartyDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPartyDialog.value = false
    }
}
