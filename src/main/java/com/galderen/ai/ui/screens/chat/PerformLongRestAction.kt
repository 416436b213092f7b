/*
 * Suspending wrapper around the view model's long rest; callers need a coroutine scope.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class PerformLongRestAction(
  private val viewModel: ChatViewModel
) {
  suspend operator fun invoke() {
    viewModel.performLongRest()
  }
}
