/*
 * Closes the install dialog by clearing the shared flag; nothing else about the pending update is
 * touched.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class DismissInstallDialogAction(
    val showInstallDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showInstallDialog.value = false
    }
}
