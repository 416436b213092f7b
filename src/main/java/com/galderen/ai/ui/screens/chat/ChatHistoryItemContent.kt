/*
 * Renders one chat message row: it reads the message at the index, takes its selection flag, the
 * selection mode and both avatars from the current UI state, and passes them to MessageItem with
 * two remembered click callbacks.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.ui.viewmodels.ChatHistoryUiState
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel

@Composable
internal fun LazyItemScope.ChatHistoryItemContent(
    items: List<Message>,
    index: Int,
    uiState: State<ChatHistoryUiState>,
    viewModel: ChatHistoryViewModel
) {
    val message = items.get(index)
    val isSelected = uiState.value.selectedMessages.contains(message.id)
    val isSelectionMode = uiState.value.isSelectionMode
    val dollAvatar = uiState.value.dollAvatar
    val userAvatar = uiState.value.userAvatar
    // Keyed on uiState, viewModel and message, so the same callback object is reused across
    // recompositions until one of these changes.
    val onToggle = remember(uiState, viewModel, message) {
        ChatHistoryToggleSelection(viewModel, message, uiState)
    }
    val onStartSelection = remember(uiState, viewModel, message) {
        ChatHistoryStartSelection(viewModel, message, uiState)
    }
    MessageItem(message, isSelected, isSelectionMode, dollAvatar, userAvatar, onToggle, onStartSelection)
}
