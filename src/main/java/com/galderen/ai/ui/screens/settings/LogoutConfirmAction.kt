/*
 * The dialog flag is cleared before the logout callback runs, so the dialog is closed first,
 * whatever that callback then does.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class LogoutConfirmAction(
    val onLogout: () -> Unit,
    val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
        onLogout()
    }
}
