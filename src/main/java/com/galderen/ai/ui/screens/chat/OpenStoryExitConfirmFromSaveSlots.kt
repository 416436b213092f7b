/*
 * Shows the story exit confirmation from the save slots by setting its shared Compose state to
 * true.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class OpenStoryExitConfirmFromSaveSlots(
    private val showStoryExitConfirmDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStoryExitConfirmDelegate.value = true
    }
}
