/*
 * Callback that answers the pending overwrite prompt with no by passing false to confirmOverwrite.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class ConfirmOverwriteNo(private val viewModel: CreateDollViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmOverwrite(false)
    }
}
