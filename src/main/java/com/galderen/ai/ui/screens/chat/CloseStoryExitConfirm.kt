/*
 * Dismisses the story exit confirmation by setting its shared Compose state to false.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class CloseStoryExitConfirm(
    private val showStoryExitConfirmDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStoryExitConfirmDelegate.value = false
    }
}
