package com.galderen.ai.ui.screens.settings

/**
 * Ignores the document key it receives and performs no action at all.
 */
internal object SettingsPreviewOnLegalDoc : (String) -> Unit {
    override fun invoke(it: String) {}
}
