/*
 * Sends the typed text through the view model, then clears the input field.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class SendMessageAction(
  private val viewModel: ChatViewModel,
  private val inputText: MutableState<String>,
  private val pendingImages: State<List<ChatViewModel.ImageAttachment>>
) : () -> Unit {
  override fun invoke() {
    // Text "  " with one pending image still sends "  ", but "  " with no images does nothing.
    if (inputText.value.isNotBlank() || pendingImages.value.isNotEmpty()) {
      viewModel.sendMessage(inputText.value)
      // Cleared only after sendMessage has read the value.
      inputText.value = ""
    }
  }
}
