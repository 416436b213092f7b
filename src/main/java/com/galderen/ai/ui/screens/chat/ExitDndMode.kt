/*
 * Leaves Dnd mode: closes the exit confirmation, hides the save slot, story seed and character
 * creation dialogs, then asks the view model to exit with a message.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class ExitDndMode(
    private val viewModel: ChatViewModel,
    private val showStoryExitConfirmDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStoryExitConfirmDelegate.value = false
        viewModel.hideSaveSlotDialog()
        viewModel.hideStorySeedDialog()
        viewModel.hideCharacterCreationDialog()
        viewModel.exitDndModeWithMessage()
    }
}
