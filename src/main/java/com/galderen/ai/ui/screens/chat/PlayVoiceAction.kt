/*
 * Callback that passes the chosen message to the view model for voice playback.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class PlayVoiceAction(
  private val viewModel: ChatViewModel
) : (Message) -> Unit {
  override fun invoke(message: Message) {
    viewModel.playVoice(message)
  }
}
