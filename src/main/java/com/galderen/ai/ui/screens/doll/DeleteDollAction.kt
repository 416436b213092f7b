/*
 * Builds a click callback that asks the view model to delete the doll, handing it the
 * navigate-back lambda, then hides the delete dialog.
 */
package com.galderen.ai.ui.screens.doll

import android.content.Context

import androidx.compose.runtime.MutableState

import com.galderen.ai.ui.viewmodels.DollDetailViewModel

internal fun DeleteDollAction(
    viewModel: DollDetailViewModel,
    context: Context,
    onNavigateBack: () -> Unit,
    showDeleteDialog: MutableState<Boolean>
): () -> Unit {
    return {
        viewModel.deleteDoll(context, onNavigateBack)
        showDeleteDialog.value = false
    }
}
