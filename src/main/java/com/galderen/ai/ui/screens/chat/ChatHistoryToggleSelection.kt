/*
 * Click callback that toggles the bound message's selection, reading the mode from uiState at call
 * time.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.State
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.ui.viewmodels.ChatHistoryUiState
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel

internal class ChatHistoryToggleSelection(
    private val viewModel: ChatHistoryViewModel,
    private val message: Message,
    private val uiState: State<ChatHistoryUiState>
) : Function0<Unit> {
    override fun invoke() {
        // Outside selection mode a click does nothing; entering the mode happens through
        // ChatHistoryStartSelection or the menu.
        if (uiState.value.isSelectionMode) {
            viewModel.toggleMessageSelection(message.id)
        }
    }
}
