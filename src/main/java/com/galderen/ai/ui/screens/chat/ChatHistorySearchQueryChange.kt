/*
 * Single-argument callback that passes each new search query unchanged to the view model's
 * onSearchQueryChange.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel

internal class ChatHistorySearchQueryChange(
    private val viewModel: ChatHistoryViewModel
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChange(query)
    }
}
