/*
 * Callback that skips the current sub step via the view model.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class SkipSubStepA(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onSkipSubStep()
    }
}
