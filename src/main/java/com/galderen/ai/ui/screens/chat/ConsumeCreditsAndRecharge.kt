/*
 * Consumes the insufficient credits event, then calls the recharge navigation callback passed in
 * at construction.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class ConsumeCreditsAndRecharge(
    private val viewModel: ChatViewModel,
    private val onNavigateToRecharge: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeInsufficientCreditsEvent()
        onNavigateToRecharge()
    }
}
