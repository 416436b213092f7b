/*
 * Hides the inspiration insufficient-credits prompt by clearing the shared Compose flag it was
 * built with.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class DismissInspirationCreditsAction(
  private val showInspirationInsufficientCredits: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    showInspirationInsufficientCredits.value = false
  }
}
