/*
 * Hides the no-model dialog by setting its shared visibility flag to false.
 */
package com.galderen.ai.ui.screens.doll

class DismissNoModelDialogAction(
    private val showNoModelDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNoModelDialog.value = false
    }
}
