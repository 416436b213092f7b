package com.galderen.ai.ui.components

import androidx.compose.runtime.MutableState

/**
 * Every open and close of the slot menu goes through this single write.
 */
internal fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

/** Default content type of a lazy list item: none. */
object NoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
