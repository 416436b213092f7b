package com.galderen.ai.ui.screens.settings

/**
 * Does nothing when invoked; fills a no-argument callback slot with no effect.
 */
internal object SettingsPreviewOnBack : () -> Unit {
    override fun invoke() {}
}
