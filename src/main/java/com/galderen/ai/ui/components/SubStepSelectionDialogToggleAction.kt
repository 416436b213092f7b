/*
 * A click handler that passes the item's id, not the item, to the caller's toggle callback.
 */
package com.galderen.ai.ui.components

internal class SubStepSelectionDialogToggleAction(
    private val onToggle: Function1<String, Unit>,
    private val item: SelectableItem,
) : Function0<Unit> {
    override fun invoke() {
        this.onToggle(this.item.id)
    }
}
