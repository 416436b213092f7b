/*
 * Callback that hides the pending-update dialog by setting its shared flag to false.
 */
package com.galderen.ai

internal class HidePendingUpdateDialogAction(val showPendingUpdateDialog: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPendingUpdateDialog.value = false
    }
}
