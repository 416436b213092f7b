/*
 * Menu callback that enters story mode by sending a fixed chat message through the view model,
 * hides the menu and shows a short toast.
 */
package com.galderen.ai.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class EnterStoryModeAction(
    private val isInStoryMode: Boolean,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // While story mode is already active, nothing is sent and the menu stays open.
        if (isInStoryMode) return
        viewModel.sendMessage("进入故事模式")
        showMenu.value = false
        Toast.makeText(context, "正在进入故事模式...", Toast.LENGTH_SHORT).show()
    }
}
