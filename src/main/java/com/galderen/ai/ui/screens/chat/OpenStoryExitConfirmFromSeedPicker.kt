/*
 * Shows the story exit confirmation from the seed picker by setting its shared Compose state to
 * true.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class OpenStoryExitConfirmFromSeedPicker(
    private val showStoryExitConfirmDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStoryExitConfirmDelegate.value = true
    }
}
