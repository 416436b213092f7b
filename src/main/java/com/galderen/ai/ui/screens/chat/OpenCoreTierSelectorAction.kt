/*
 * Menu callback that logs the current chat model and asks the view model to refresh doll data. It
 * then shows the core tier selector and hides the menu.
 */
package com.galderen.ai.ui.screens.chat

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.galderen.ai.ui.viewmodels.ChatViewModel

internal class OpenCoreTierSelectorAction(
    private val viewModel: ChatViewModel,
    private val chatModel: State<String>,
    private val showCoreTierSelector: MutableState<Boolean>,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Log.d("ChatScreen", "[菜单] 打开核心层级选择器，当前chatModel: ${chatModel.value}")
        // The refresh is requested before the selector is made visible.
        viewModel.refreshDollData()
        showCoreTierSelector.value = true
        showMenu.value = false
    }
}
