/*
 * Hides the member-only model dialog by setting its shared state to false, then runs the
 * membership navigation callback.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class CloseMemberOnlyModelAndNavigate(
    private val onNavigateToMembership: () -> Unit,
    private val showMemberOnlyModelDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMemberOnlyModelDialogDelegate.value = false
        onNavigateToMembership()
    }
}
