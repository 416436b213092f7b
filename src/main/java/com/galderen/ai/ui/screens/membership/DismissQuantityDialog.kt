/*
 * Closes the quantity dialog and clears the chosen package, so the next time the dialog opens it
 * starts with no selection.
 */
package com.galderen.ai.ui.screens.membership

import androidx.compose.runtime.MutableState

import com.galderen.ai.data.model.RechargePackage

internal class DismissQuantityDialog(
    private val showQuantityDialog: MutableState<Boolean>,
    private val selectedPackage: MutableState<RechargePackage?>
) : Function0<Unit> {
    override fun invoke() {
        showQuantityDialog.value = false
        selectedPackage.value = null
    }
}
