/*
 * Callable that opens the inspiration menu by setting the shared Boolean state to true; nothing
 * here sets it back to false.
 */
package com.galderen.ai.ui.components

import androidx.compose.runtime.MutableState

// 打开灵感菜单动作。
private class ChatInputBarInspirationMenuOpen(
    private val showInspirationMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showInspirationMenu.value = true
    }
}
