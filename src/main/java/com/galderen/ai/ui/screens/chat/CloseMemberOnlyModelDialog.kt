/*
 * Hides the member-only model dialog by writing false into the Compose state that shows it.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class CloseMemberOnlyModelDialog(
    private val showMemberOnlyModelDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMemberOnlyModelDialogDelegate.value = false
    }
}
