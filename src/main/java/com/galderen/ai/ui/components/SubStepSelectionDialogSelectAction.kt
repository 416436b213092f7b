/*
 * A click handler that opens the detail view by storing its item in the state
 * SubStepSelectionDialogItemContent reads.
 */
package com.galderen.ai.ui.components

import androidx.compose.runtime.MutableState

internal class SubStepSelectionDialogSelectAction(
    private val item: SelectableItem,
    private val showDetailItem: MutableState<SelectableItem?>,
) : Function0<Unit> {
    override fun invoke() {
        this.showDetailItem.value = this.item
    }
}
