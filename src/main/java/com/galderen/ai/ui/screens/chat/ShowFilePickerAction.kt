/*
 * Opens the file picker by setting the shared Compose visibility flag to true.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ShowFilePickerAction(
  private val showFilePicker: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    showFilePicker.value = true
  }
}
