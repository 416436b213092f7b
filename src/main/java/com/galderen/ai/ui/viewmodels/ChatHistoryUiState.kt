/*
 * Immutable state for a chat history screen: loaded messages with a filtered subset, search and
 * selection status, an optional error, and display names and avatars.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Message

/**
 * The defaults give an idle, empty state with no search, no selection and no error.
 */
data class ChatHistoryUiState(
    val messages: List<Message> = emptyList(),
    val filteredMessages: List<Message> = emptyList(),
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val isSearchActive: Boolean = false,
    val selectedMessages: Set<String> = emptySet(),
    val isSelectionMode: Boolean = false,
    val errorMessage: String? = null,
    val dollName: String = "",
    val dollAvatar: String = "",
    val userAvatar: String = ""
)
