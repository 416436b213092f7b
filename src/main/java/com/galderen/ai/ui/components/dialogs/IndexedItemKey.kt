/*
 * Adapts a two-argument key function to an index-only one by looking up items[index].
 */
package com.galderen.ai.ui.components.dialogs

import com.galderen.ai.ui.components.SaveSlotData

class IndexedItemKey(
    private val key: (Int, SaveSlotData) -> Any,
    private val items: List<SaveSlotData>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
