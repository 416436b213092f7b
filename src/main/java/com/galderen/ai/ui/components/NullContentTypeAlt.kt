/*
 * Singleton function that returns null as the content type of every item.
 */
package com.galderen.ai.ui.components

/** @suppress */
object NullContentTypeAlt : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
