/*
 * Closes the story seed dialog, then sends the back_to_save_slot message through the chat view
 * model.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class BackToSaveSlot(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.hideStorySeedDialog()
        viewModel.sendMessage("back_to_save_slot")
    }
}
