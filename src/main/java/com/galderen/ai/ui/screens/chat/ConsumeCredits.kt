package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

private class ConsumeCredits(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        // Consumes the insufficient-credits event without calling any navigation callback.
        viewModel.consumeInsufficientCreditsEvent()
    }
}
