/*
 * Hides the deep thinking dialog by setting its shared state to false, then runs the membership
 * navigation callback.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class CloseDeepThinkingAndNavigate(
    private val onNavigateToMembership: () -> Unit,
    private val showDeepThinkingDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeepThinkingDialogDelegate.value = false
        onNavigateToMembership()
    }
}
