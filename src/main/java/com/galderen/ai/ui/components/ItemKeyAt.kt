/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.galderen.ai.ui.components

internal class ItemKeyAt(
    private val key: (InventoryItem) -> Any,
    private val items: List<InventoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
