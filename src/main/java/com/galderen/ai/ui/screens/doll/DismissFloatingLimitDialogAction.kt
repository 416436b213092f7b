/*
 * Closes the floating-limit dialog by setting its shared visibility flag to false.
 */
package com.galderen.ai.ui.screens.doll

class DismissFloatingLimitDialogAction(
    private val showFloatingLimitDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFloatingLimitDialog.value = false
    }
}
