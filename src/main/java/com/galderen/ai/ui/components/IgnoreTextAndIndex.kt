/*
 * A callback that takes a name and an index and discards both.
 */
package com.galderen.ai.ui.components

internal object IgnoreTextAndIndex : (String, Int) -> Unit {
    override fun invoke(name: String, index: Int) = Unit
}
