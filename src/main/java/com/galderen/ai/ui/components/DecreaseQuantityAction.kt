/*
 * On invoke, reports the quantity minus one; a quantity of 1 is left unchanged.
 */
package com.galderen.ai.ui.components

internal class DecreaseQuantityAction(
    private val quantity: Int,
    private val onQuantityChange: (Int) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        if (quantity > 1) onQuantityChange(quantity - 1)
    }
}
