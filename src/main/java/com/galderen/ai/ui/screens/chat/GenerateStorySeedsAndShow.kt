/*
 * Generates story seeds from the view model and opens the seed dialog with exactly those seeds.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class GenerateStorySeedsAndShow(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        val seeds = viewModel.generateStorySeeds()
        viewModel.showStorySeedDialog(seeds)
    }
}
