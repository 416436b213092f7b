/*
 * Requests the legal document with the fixed key "privacy_policy", ignoring any other input.
 */
package com.galderen.ai.ui.screens.settings

internal class OpenPrivacyPolicyAction(
    val onNavigateToLegalDocument: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigateToLegalDocument("privacy_policy")
    }
}
