/*
 * Callback that answers the pending overwrite prompt with yes by passing true to confirmOverwrite.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class ConfirmOverwriteYes(private val viewModel: CreateDollViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmOverwrite(true)
    }
}
