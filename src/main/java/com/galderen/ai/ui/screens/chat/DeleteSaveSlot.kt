/*
 * Callback for a save slot's delete action: it forwards only the slot's story id to the view
 * model's delete call.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Handle delete save slot
 */
internal class DeleteSaveSlot(
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel
) : (com.galderen.ai.ui.components.SaveSlotData) -> Unit {
    override fun invoke(story: com.galderen.ai.ui.components.SaveSlotData) {
        viewModel.deleteSaveSlot(story.storyId)
    }
}
