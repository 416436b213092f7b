/*
 * Requests the legal document with the fixed key "data_collection", ignoring any other input.
 */
package com.galderen.ai.ui.screens.settings

internal class OpenDataCollectionAction(
    val onNavigateToLegalDocument: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigateToLegalDocument("data_collection")
    }
}
