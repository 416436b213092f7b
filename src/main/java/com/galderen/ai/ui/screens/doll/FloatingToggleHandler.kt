/*
 * Handles the floating-window switch. Turning it on goes through a notification permission check
 * before the shared checkAndEnableFloatingWindow routine. Turning it off hides the window and
 * cancels any pending open. When permission is missing, the permission dialog gets a
 * RetryFloatingWindowEnableAction that carries the same doll, view model and state holders, so the
 * dialog can run the identical enable routine later.
 */
package com.galderen.ai.ui.screens.doll

import android.app.Activity
import android.content.Context

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.service.floating.FloatingWindowManager
import com.galderen.ai.ui.viewmodels.DollDetailViewModel
import com.galderen.ai.utils.PermissionManager

class FloatingToggleHandler(
    private val context: Context,
    private val dollData: Doll,
    private val viewModel: DollDetailViewModel,
    private val showNoModelDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val isFloatingEnabled: androidx.compose.runtime.MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        // Only the enable path checks permissions; disabling runs the teardown below
        // unconditionally.
        if (enabled) {
            // Without notification permission, ask for it first and enable afterwards
            if (!PermissionManager.hasNotificationPermission(context)) {
                // Casts context to Activity, so this handler must be built with an Activity
                // context or a ClassCastException is thrown.
                PermissionManager.showNotificationPermissionDialog(
                    context as Activity,
                    RetryFloatingWindowEnableAction(
                        dollData, context, viewModel, showNoModelDialog, isFloatingEnabled
                    )
                )
                // This handler never sets isFloatingEnabled itself on this path; any change comes
                // from the retried enable routine.
                return
            }

            // Permission is already granted, so the enable routine runs immediately.
            checkAndEnableFloatingWindow(context, viewModel, showNoModelDialog, isFloatingEnabled, dollData)
            return
        }

        FloatingWindowManager.hideFloatingWindow(context)
        FloatingWindowManager.cancelPendingOpen()
        // The switch is marked off only after the window is hidden and the pending open is
        // cancelled.
        isFloatingEnabled.value = false
    }
}
