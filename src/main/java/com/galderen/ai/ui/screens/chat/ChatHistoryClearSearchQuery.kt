/*
 * No-argument callback that clears the search by sending an empty query to the view model.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel

internal class ChatHistoryClearSearchQuery(
    private val viewModel: ChatHistoryViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.onSearchQueryChange("")
    }
}
