/*
 * Stateless string callback that discards its argument and does nothing.
 */
package com.galderen.ai.ui.screens.chat

internal object IgnoreStringAction : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
