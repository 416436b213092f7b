/*
 * Clears the insufficient-credits flag before running the supplied membership navigation callback,
 * so the prompt does not stay shown.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class NavigateToMembershipAction(
  private val onNavigateToMembership: () -> Unit,
  private val showInspirationInsufficientCredits: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    showInspirationInsufficientCredits.value = false
    onNavigateToMembership()
  }
}
