/*
 * Requests the legal document with the fixed key "third_party_sdk", ignoring any other input.
 */
package com.galderen.ai.ui.screens.settings

internal class OpenThirdPartySdkAction(
    val onNavigateToLegalDocument: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigateToLegalDocument("third_party_sdk")
    }
}
