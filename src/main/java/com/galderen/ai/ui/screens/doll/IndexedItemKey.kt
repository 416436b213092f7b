/*
 * Key lambda for an indexed list: it looks up the item at an index and hands both to the supplied
 * key function.
 */
package com.galderen.ai.ui.screens.doll

class IndexedItemKey(
                            private val key: (Int, Any) -> Any,
                            private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
