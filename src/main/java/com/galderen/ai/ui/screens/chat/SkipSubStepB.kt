/*
 * Behaves the same as SkipSubStepA: delegates to onSkipSubStep on the view model.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class SkipSubStepB(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onSkipSubStep()
    }
}
