/*
 * Menu callback that navigates to the chat history for the given doll id, then hides the menu.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class OpenChatHistoryAction(
    private val onNavigateToChatHistory: (String) -> Unit,
    private val dollId: String,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onNavigateToChatHistory(dollId)
        showMenu.value = false
    }
}
