/*
 * Callback that passes an item name and quantity straight to the view model's discard call, with
 * no checks here.
 */
package com.galderen.ai.ui.screens.chat

/**
 * Handle discard inventory item
 */
internal class DiscardInventoryItem(
    private val viewModel: com.galderen.ai.ui.viewmodels.ChatViewModel
) : (String, Int) -> Unit {
    override fun invoke(itemName: String, quantity: Int) {
        viewModel.discardInventoryItem(itemName, quantity)
    }
}
