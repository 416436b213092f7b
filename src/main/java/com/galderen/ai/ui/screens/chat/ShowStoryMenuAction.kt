/*
 * Opens the story menu by setting its shared visibility flag to true.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ShowStoryMenuAction(
  private val showStoryMenu: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    showStoryMenu.value = true
  }
}
