/*
 * Callback for the new story button; it only calls the view model's handler.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Handle new story button
 */
internal class NewStoryClicked(
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onNewStoryClicked()
    }
}
