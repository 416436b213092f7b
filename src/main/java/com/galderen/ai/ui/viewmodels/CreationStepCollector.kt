/*
 * Reacts to each emitted character-creation step by setting dialog state on the shared
 * ChatViewModel. The save-slot and story steps open their own dialogs. The creation steps store
 * the step, open the creation dialog and refresh a preview. Any other value, null included, closes
 * the creation dialog.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.dnd.CharacterCreationStep
import com.galderen.ai.dnd.data.StorySeedData
import kotlinx.coroutines.flow.FlowCollector

internal class CreationStepCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<CharacterCreationStep?> {
    /**
     * 监听创建步骤变化，自动显示/关闭对应对话框。
     */
    override suspend fun emit(value: CharacterCreationStep?) {
        when (value) {
            CharacterCreationStep.SELECT_SAVE_SLOT -> {
                // The slot list refresh is requested before the dialog flag is set.
                viewModel.refreshSaveSlotList()
                viewModel._showSaveSlotDialog.value = true
            }
            CharacterCreationStep.SELECT_STORY -> {
                // Seeds are drawn once, so the chat handler and the dialog hold the same three
                // choices.
                val seeds = StorySeedData.getRandomSeeds(3)
                viewModel.dndChatHandler.setStorySeeds(seeds)
                viewModel.showStorySeedDialog(seeds)
            }
            CharacterCreationStep.SELECT_RACE,
            CharacterCreationStep.SELECT_SUBRACE,
            CharacterCreationStep.SELECT_CLASS,
            CharacterCreationStep.SELECT_SUBCLASS,
            CharacterCreationStep.SELECT_BACKGROUND,
            CharacterCreationStep.SELECT_FEAT,
            CharacterCreationStep.ENTER_NAME,
            CharacterCreationStep.CHARACTER_PREVIEW -> {
                viewModel._currentCreationStep.value = value
                viewModel._showCharacterCreationDialog.value = true
                viewModel.refreshCharacterPreviewInfo()
            }
            CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL -> {
                viewModel._currentCreationStep.value = value
                viewModel._showCharacterCreationDialog.value = true
                viewModel.refreshDollPreviewInfo()
            }
            else -> {
                // Only the creation dialog flag is cleared here; the save-slot and seed dialogs
                // are left as they were.
                viewModel._showCharacterCreationDialog.value = false
            }
        }
    }
}
