/*
 * Callback that hides the inventory dialog by clearing its shared visibility flag.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Close inventory dialog
 */
internal class CloseInventoryDialog(
    private val showInventoryDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showInventoryDialog.value = false
    }
}
