/*
 * Requests the legal document with the fixed key "data_sharing", ignoring any other input.
 */
package com.galderen.ai.ui.screens.settings

internal class OpenDataSharingAction(
    val onNavigateToLegalDocument: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigateToLegalDocument("data_sharing")
    }
}
