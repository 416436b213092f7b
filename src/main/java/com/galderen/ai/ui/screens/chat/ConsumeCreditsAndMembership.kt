/*
 * Consumes the insufficient credits event first, then opens membership, so the event is cleared
 * before navigation happens.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class ConsumeCreditsAndMembership(
    private val viewModel: ChatViewModel,
    private val onNavigateToMembership: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeInsufficientCreditsEvent()
        onNavigateToMembership()
    }
}
