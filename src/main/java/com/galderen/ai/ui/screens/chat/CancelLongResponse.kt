/*
 * Cancels the pending long response, then consumes the confirm event the view model raised for it.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class CancelLongResponse(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelLongResponse()
        viewModel.consumeLongResponseConfirmEvent()
    }
}
