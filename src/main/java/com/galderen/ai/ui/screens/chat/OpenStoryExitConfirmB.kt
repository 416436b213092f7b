package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

/**
 * Another trigger that sets the same story exit confirmation flag true.
 */
private class OpenStoryExitConfirmB(
    private val showStoryExitConfirmDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStoryExitConfirmDelegate.value = true
    }
}
