/*
 * Callback for renaming a save slot: it passes the slot's story id and the new title to the view
 * model as given.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Handle rename save slot
 */
internal class RenameSaveSlot(
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel
) : (com.galderen.ai.ui.components.SaveSlotData, String) -> Unit {
    override fun invoke(story: com.galderen.ai.ui.components.SaveSlotData, newTitle: String) {
        viewModel.renameSaveSlot(story.storyId, newTitle)
    }
}
