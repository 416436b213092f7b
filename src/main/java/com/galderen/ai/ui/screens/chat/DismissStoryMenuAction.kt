/*
 * Closes the story menu by setting the shared Compose visibility flag to false.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class DismissStoryMenuAction(
  private val showStoryMenu: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    showStoryMenu.value = false
  }
}
