/*
 * It reads the mode from uiState each time it is invoked, then toggles the mode before toggling
 * the bound message's id.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.State
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.ui.viewmodels.ChatHistoryUiState
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel

/** 长按时进入选择模式并选中该消息。 */
internal class ChatHistoryStartSelection(
    private val viewModel: ChatHistoryViewModel,
    private val message: Message,
    private val uiState: State<ChatHistoryUiState>
) : Function0<Unit> {
    override fun invoke() {
        // Does nothing when already in selection mode, so toggleSelectionMode is called only while
        // the mode is off.
        if (!uiState.value.isSelectionMode) {
            viewModel.toggleSelectionMode()
            viewModel.toggleMessageSelection(message.id)
        }
    }
}
