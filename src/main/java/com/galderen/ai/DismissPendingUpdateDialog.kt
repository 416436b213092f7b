/*
 * Callback that hides the pending-update dialog by setting its shared Compose flag to false.
 */
package com.galderen.ai

import androidx.compose.runtime.MutableState

internal class DismissPendingUpdateDialog(
    private val showPendingUpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPendingUpdateDialog.value = false
    }
}
