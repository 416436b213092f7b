package com.galderen.ai.ui.screens.settings

/**
 * Does nothing when invoked, so no logout or state change ever happens.
 */
internal object SettingsPreviewOnLogout : () -> Unit {
    override fun invoke() {}
}
