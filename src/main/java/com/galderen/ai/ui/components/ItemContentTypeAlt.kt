/*
 * Looks up the item at an index and returns its content type.
 */
package com.galderen.ai.ui.components

/** @suppress */
class ItemContentTypeAlt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
