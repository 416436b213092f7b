/*
 * Callback that hides the file picker by clearing its shared visibility flag.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Close file picker
 */
internal class CloseFilePicker(
    private val showFilePicker: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFilePicker.value = false
    }
}
