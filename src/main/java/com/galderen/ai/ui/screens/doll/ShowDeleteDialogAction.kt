/*
 * Builds a callback that opens the delete dialog by setting its flag.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState

internal fun ShowDeleteDialogAction(
    showDeleteDialog: MutableState<Boolean>
): () -> Unit {
    return {
        showDeleteDialog.value = true
    }
}
