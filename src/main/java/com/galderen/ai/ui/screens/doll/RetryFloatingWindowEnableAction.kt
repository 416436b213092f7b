/*
 * Deferred enable step that FloatingToggleHandler hands to the notification permission dialog. It
 * holds the same doll, view model and state holders as the handler. When invoked, it runs
 * checkAndEnableFloatingWindow with them, just as the handler does when permission is already
 * granted.
 */
package com.galderen.ai.ui.screens.doll

import android.content.Context

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.ui.viewmodels.DollDetailViewModel

class RetryFloatingWindowEnableAction(
    private val dollData: Doll,
    private val context: Context,
    private val viewModel: DollDetailViewModel,
    private val showNoModelDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val isFloatingEnabled: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        checkAndEnableFloatingWindow(context, viewModel, showNoModelDialog, isFloatingEnabled, dollData)
    }
}
