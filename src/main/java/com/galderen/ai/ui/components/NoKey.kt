/*
 * Wraps opening a menu as a reusable no-argument action over shared state.
 */
package com.galderen.ai.ui.components

import androidx.compose.runtime.MutableState

internal class ShowMenuOnAction(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowMenu(showMenu, true)
    }
}
