/*
 * Zero-argument callback that clears the random name the chat view model generated.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class ClearGeneratedRandomName(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearGeneratedRandomName()
    }
}
