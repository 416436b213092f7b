/*
 * Callback that logs the current chat model under the ChatScreen tag, then shows the menu by
 * setting showMenu to true.
 */
package com.galderen.ai.ui.screens.chat

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class OpenMenuAction(
    private val chatModel: State<String>,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Log.d("ChatScreen", "[菜单] 打开右上角菜单，当前chatModel: ${chatModel.value}")
        showMenu.value = true
    }
}
