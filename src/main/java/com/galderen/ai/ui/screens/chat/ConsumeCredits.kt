/*
 * Only consumes the insufficient credits event in the view model; no navigation follows.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class ConsumeCredits(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeInsufficientCreditsEvent()
    }
}
