/*
 * Requests the legal document with the fixed key "user_agreement", ignoring any other input.
 */
package com.galderen.ai.ui.screens.settings

internal class OpenUserAgreementAction(
    val onNavigateToLegalDocument: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigateToLegalDocument("user_agreement")
    }
}
