/*
 * Suspending wrapper around the view model's short rest; callers need a coroutine scope.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class PerformShortRestAction(
  private val viewModel: ChatViewModel
) {
  suspend operator fun invoke() {
    viewModel.performShortRest()
  }
}
