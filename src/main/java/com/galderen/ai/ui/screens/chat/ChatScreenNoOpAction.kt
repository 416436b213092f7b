/*
 * Supplies a shared zero-argument callback that does nothing when invoked.
 */
package com.galderen.ai.ui.screens.chat

internal object ChatScreenNoOpAction : () -> Unit {
  override fun invoke() {}
}
