package com.galderen.ai.ui.screens.settings

private object SettingsScreen2 : () -> Unit {
    /**
     * Does nothing; as an object, every use shares one instance.
     */
    override fun invoke() {}
}
