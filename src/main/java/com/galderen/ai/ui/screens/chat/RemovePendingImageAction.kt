/*
 * Removes the pending image at the given index through the view model.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class RemovePendingImageAction(
  private val viewModel: ChatViewModel
) : (Int) -> Unit {
  override fun invoke(index: Int) {
    viewModel.removePendingImage(index)
  }
}
