package com.galderen.ai.ui.screens.settings

internal object SettingsScreen6 : () -> Unit {
    /**
     * Does nothing; as an object, every use shares one instance.
     */
    override fun invoke() {}
}
