package com.galderen.ai.ui.screens.membership

import androidx.compose.runtime.MutableState

import com.galderen.ai.data.model.RechargePackage

internal class PackageClick(
    private val pkg: RechargePackage,
    private val selectedPackage: MutableState<RechargePackage?>,
    private val showQuantityDialog: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Selects the tapped package, then opens the quantity dialog for it.
     */
    override fun invoke() {
        selectedPackage.value = pkg
        showQuantityDialog.value = true
    }
}
