/*
 * Closes the seed dialog and sends select_seed_ plus the seed id, so a seed with id 3 becomes
 * select_seed_3.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.dnd.data.StorySeed
import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class SendStorySeedSelection(
    private val viewModel: ChatViewModel
) : (StorySeed) -> Unit {
    override fun invoke(seed: StorySeed) {
        viewModel.hideStorySeedDialog()
        viewModel.sendMessage("select_seed_${seed.id}")
    }
}
