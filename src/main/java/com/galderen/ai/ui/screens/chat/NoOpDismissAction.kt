/*
 * Stateless dismiss callback that does nothing when invoked.
 */
package com.galderen.ai.ui.screens.chat

internal object NoOpDismissAction : () -> Unit {
    override fun invoke() = Unit
}
