/*
 * On invoke, reports the quantity plus one, capped at the item's own quantity; for example, 3 of 3
 * stays 3.
 */
package com.galderen.ai.ui.components

internal class IncreaseQuantityAction(
    private val quantity: Int,
    private val item: InventoryItem,
    private val onQuantityChange: (Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        if (quantity < item.quantity) onQuantityChange(quantity + 1)
    }
}
