/*
 * Passes a DnD action's id, optional request id, label and message id straight to the view model
 * in that order.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class HandleDndActionAction(
  private val viewModel: ChatViewModel
) : (String, String?, String, String) -> Unit {
  override fun invoke(
    actionId: String,
    requestId: String?,
    label: String,
    messageId: String
  ) {
    viewModel.handleDndAction(actionId, requestId, label, messageId)
  }
}
