/*
 * Clears the insufficient-credits flag before running the supplied recharge navigation callback,
 * so the prompt does not stay shown.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class NavigateToRechargeAction(
  private val onNavigateToRecharge: () -> Unit,
  private val showInspirationInsufficientCredits: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    showInspirationInsufficientCredits.value = false
    onNavigateToRecharge()
  }
}
