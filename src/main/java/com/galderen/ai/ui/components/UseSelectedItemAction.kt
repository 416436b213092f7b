/*
 * Passes the selected item's name to the use callback; a selection must exist, or the call throws.
 */
package com.galderen.ai.ui.components

import androidx.compose.runtime.MutableState

internal class UseSelectedItemAction(
    private val onUseItem: (String) -> Unit,
    private val selectedItem: MutableState<InventoryItem?>,
) : Function0<Unit> {
    override fun invoke() {
        onUseItem(selectedItem.value!!.name)
    }
}
