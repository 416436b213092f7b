/*
 * Confirm handler for the rename dialog, bound to one model id: it renames that model, then closes
 * the dialog and clears its text.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState
import com.galderen.ai.ui.viewmodels.CreateDollViewModel

internal class RenameModelAction(
                                private val viewModel: CreateDollViewModel,
                                private val modelId: String,
                                private val renameText: MutableState<String>,
                                private val showRenameDialog: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Blank input skips the rename but still closes the dialog; for example, "  Foo " is sent
        // as "Foo".
        if (renameText.value.isNotBlank()) {
            viewModel.renameModel(modelId, renameText.value.trim())
        }
        showRenameDialog.value = null
        renameText.value = ""
    }
}
