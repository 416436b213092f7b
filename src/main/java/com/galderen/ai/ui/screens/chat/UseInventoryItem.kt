/*
 * Callback that forwards an inventory item's name to the view model's use call, with no checks
 * here.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Handle use inventory item
 */
internal class UseInventoryItem(
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel
) : (String) -> Unit {
    override fun invoke(itemName: String) {
        viewModel.useInventoryItem(itemName)
    }
}
