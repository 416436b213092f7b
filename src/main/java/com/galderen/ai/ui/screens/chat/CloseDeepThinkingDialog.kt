/*
 * Hides the deep thinking dialog by writing false into the Compose state that controls it.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class CloseDeepThinkingDialog(
    private val showDeepThinkingDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeepThinkingDialogDelegate.value = false
    }
}
