/*
 * Pairs with the start action: it logs the button release and tells the view model to stop
 * recording.
 */
package com.galderen.ai.ui.screens.chat

import android.util.Log

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class StopVoiceInputAction(
  private val viewModel: ChatViewModel
) : () -> Unit {
  override fun invoke() {
    Log.d("ChatScreen", "Voice button released")
    viewModel.stopRecording()
  }
}
