/*
 * Callback that hides the skills dialog by clearing its shared visibility flag.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Close skills dialog
 */
internal class CloseSkillsDialog(
    private val showSkillsDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSkillsDialog.value = false
    }
}
