/*
 * Stateless click callback that does nothing when invoked.
 */
package com.galderen.ai.ui.screens.chat

internal object NoOpClickAction : () -> Unit {
    override fun invoke() = Unit
}
