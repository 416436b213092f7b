/*
 * Pushes the current user's dark-mode and font-size choices into the theme, and does nothing while
 * the settings are still null.
 */
package com.galderen.ai

import androidx.compose.runtime.State
import com.galderen.ai.data.model.UserSettings
import com.galderen.ai.ui.theme.updateThemeSettings

internal suspend fun ApplyThemeSettings(settingsState: State<UserSettings?>) {
    settingsState.value?.let { settings ->
        updateThemeSettings(
            darkModeOption = settings.darkModeOption,
            fontSize = settings.fontSizeOption
        )
    }
}
