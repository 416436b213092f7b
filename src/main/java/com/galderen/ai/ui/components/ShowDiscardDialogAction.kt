/*
 * When invoked, sets the shared discard-dialog flag to true; calling it again leaves the flag
 * true.
 */
package com.galderen.ai.ui.components

import androidx.compose.runtime.MutableState

internal class ShowDiscardDialogAction(
    private val showDiscardDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDiscardDialog.value = true
    }
}
