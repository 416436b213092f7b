/*
 * Forwards each character creation input to the view model; when built for doll preview, inputs
 * starting with increase_doll_ or decrease_doll_ also refresh the preview info.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class CharacterCreationInput(
    private val viewModel: ChatViewModel,
    private val isDollPreview: Boolean
) : (String) -> Unit {
    override fun invoke(input: String) {
        viewModel.onCharacterCreationInput(input)
        if (isDollPreview && (input.startsWith("increase_doll_") || input.startsWith("decrease_doll_"))) {
            viewModel.refreshDollPreviewInfo()
        }
    }
}
