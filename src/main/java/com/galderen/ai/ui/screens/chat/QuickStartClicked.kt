/*
 * Callback for the quick start button; it only calls the view model's handler.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Handle quick start button
 */
internal class QuickStartClicked(
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onQuickStartClicked()
    }
}
