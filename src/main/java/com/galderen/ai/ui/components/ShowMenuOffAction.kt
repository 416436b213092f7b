/*
 * Provides a slot-id key function and a menu-closing action over shared state.
 */
package com.galderen.ai.ui.components

import androidx.compose.runtime.MutableState

import com.galderen.ai.dnd.save.SaveLoadService.SaveSlot

/** Lazy list key of a slot: its id. */
internal object SlotIdKey : (SaveSlot) -> Any {
    /**
     * Duplicate ids would make a lazy list throw, so slot ids must be unique.
     */
    override fun invoke(slot: SaveSlot): Any = slot.id
}

internal class ShowMenuOffAction(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowMenu(showMenu, false)
    }
}
