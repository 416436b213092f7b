/*
 * Passes the given item id to the view model to toggle that sub step item.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class ToggleSubStepItem(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        viewModel.onToggleSubStepItem(itemId)
    }
}
