/*
 * Raises the named ability score via the view model and, when built for doll preview, refreshes
 * the preview info afterward.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class IncreaseAbility(
    private val viewModel: ChatViewModel,
    private val isDollPreview: Boolean
) : (String) -> Unit {
    override fun invoke(ability: String) {
        viewModel.increaseAbilityScore(ability)
        if (isDollPreview) {
            viewModel.refreshDollPreviewInfo()
        }
    }
}
