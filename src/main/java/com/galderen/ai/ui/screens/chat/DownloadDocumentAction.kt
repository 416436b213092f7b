/*
 * Hands a message's attachment to the view model to download and open.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class DownloadDocumentAction(
  private val viewModel: ChatViewModel
) : (Message) -> Unit {
  override fun invoke(message: Message) {
    // A missing URL makes this a no-op, and a null name becomes "document".
    message.fileUrl?.let { fileUrl ->
      viewModel.downloadAndOpenDocument(fileUrl, message.fileName ?: "document")
    }
  }
}
