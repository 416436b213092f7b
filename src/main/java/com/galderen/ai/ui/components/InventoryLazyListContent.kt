/*
 * Fills a lazy list with one row per inventory entry and marks the row whose entry equals the
 * shared selection state. Clicking a row toggles that state, and each row is followed by a 4 dp
 * spacer.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class InventoryLazyListContent(
    private val inventory: List<InventoryItem>,
    private val selectedItem: MutableState<InventoryItem?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.items(
            count = inventory.size,
        ) { index ->
            val item = inventory[index]
            val isSelected = selectedItem.value == item
            // Clicking the selected item again clears the selection
            val onClick =
                remember(item) {
                    {
                        // The remembered lambda is rebuilt only when item changes, so it reads the
                        // state at click time instead of using isSelected, which could be stale.
                        selectedItem.value =
                            if (selectedItem.value == item) null else item
                    }
                }

            ItemRow(
                item = item,
                isSelected = isSelected,
                onClick = onClick,
            )
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}
