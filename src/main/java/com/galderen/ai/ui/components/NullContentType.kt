/*
 * Content-type function that returns null for any item it receives.
 */
package com.galderen.ai.ui.components

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
