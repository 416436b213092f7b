/*
 * Wraps per-item key and content-type functions as index lookups over a fixed list.
 */
package com.galderen.ai.ui.components

class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
