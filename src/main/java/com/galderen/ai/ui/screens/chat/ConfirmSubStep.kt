/*
 * Callback that confirms the current sub step through the chat view model.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class ConfirmSubStep(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onConfirmSubStep()
    }
}
