/*
 * Callback that asks the view model to generate inspiration when invoked, returning nothing.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class GenerateInspirationAction(
  private val viewModel: ChatViewModel
) : () -> Unit {
  override fun invoke() {
    viewModel.generateInspiration()
  }
}
