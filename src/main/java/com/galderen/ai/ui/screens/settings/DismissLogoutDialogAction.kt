/*
 * Closes the logout dialog by clearing the shared flag without calling the logout callback.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class DismissLogoutDialogAction(
    val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }
}
