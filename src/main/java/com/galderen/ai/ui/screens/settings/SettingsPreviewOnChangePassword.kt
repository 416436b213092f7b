package com.galderen.ai.ui.screens.settings

/**
 * Empty callback; invoking it changes no state and triggers no navigation.
 */
internal object SettingsPreviewOnChangePassword : () -> Unit {
    override fun invoke() {}
}
