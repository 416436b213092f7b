package com.galderen.ai.ui.screens.settings

/**
 * Empty callback object; invoking it performs no navigation and changes nothing.
 */
internal object SettingsPreviewOnPermissionsClick : () -> Unit {
    override fun invoke() {}
}
