/*
 * Callback that hides the equipment dialog by clearing its shared visibility flag.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Close equipment dialog
 */
internal class CloseEquipmentDialog(
    private val showEquipmentDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEquipmentDialog.value = false
    }
}
