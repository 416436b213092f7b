/*
 * Builds a callback that closes the delete dialog by clearing its shared flag.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState

internal fun HideDeleteDialogAction(
    showDeleteDialog: MutableState<Boolean>
): () -> Unit {
    return {
        showDeleteDialog.value = false
    }
}
