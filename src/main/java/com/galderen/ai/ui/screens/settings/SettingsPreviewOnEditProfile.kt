package com.galderen.ai.ui.screens.settings

/**
 * A no-op callback object; calling it has no observable effect whatsoever.
 */
internal object SettingsPreviewOnEditProfile : () -> Unit {
    override fun invoke() {}
}
