/*
 * Returns the non-null key that the stored function gives the item at an index.
 */
package com.galderen.ai.ui.components

/** @suppress */
class ItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
