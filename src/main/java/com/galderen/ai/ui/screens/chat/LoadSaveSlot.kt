/*
 * Callback for picking a save slot: it hands only the slot's story id to the view model to load.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Handle save slot selection
 */
internal class LoadSaveSlot(
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel
) : (com.galderen.ai.ui.components.SaveSlotData) -> Unit {
    override fun invoke(story: com.galderen.ai.ui.components.SaveSlotData) {
        viewModel.loadSaveSlot(story.storyId)
    }
}
