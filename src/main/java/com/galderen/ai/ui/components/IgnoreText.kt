/*
 * A text callback that accepts any string and does nothing.
 */
package com.galderen.ai.ui.components

internal object IgnoreText : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
