/*
 * Builds a callback that navigates to editing with the captured doll's id.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.data.local.entity.Doll

internal fun OpenEditAction(
    onNavigateToEdit: (String) -> Unit,
    dollData: Doll
): () -> Unit {
    return {
        onNavigateToEdit(dollData.id)
    }
}
