/*
 * Forwards a request to leave DnD mode to the view model's exit-with-message call.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class ExitDndModeAction(
  private val viewModel: ChatViewModel
) : () -> Unit {
  override fun invoke() {
    viewModel.exitDndModeWithMessage()
  }
}
