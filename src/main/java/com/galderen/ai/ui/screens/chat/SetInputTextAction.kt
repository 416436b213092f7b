package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

/**
 * Replaces the shared input text state with each value it receives.
 */
internal class SetInputTextAction(
  private val inputText: MutableState<String>
) : (String) -> Unit {
  override fun invoke(text: String) {
    inputText.value = text
  }
}
