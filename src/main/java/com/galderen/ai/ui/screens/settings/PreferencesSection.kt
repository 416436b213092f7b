/*
 * Renders three preference rows as a composable function object. The dark mode and font size rows
 * show their current value, read from State objects so the rows recompose when it changes, and
 * turned into display text by the view model. Clicking either row only sets its dialog flag to
 * true, leaving the dialog itself to whatever code observes that flag. The permission row forwards
 * its click unchanged to the navigation callback.
 */
package com.galderen.ai.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.galderen.ai.data.model.DarkModeOption
import com.galderen.ai.data.model.FontSizeOption
import com.galderen.ai.ui.viewmodels.SettingsViewModel

internal class PreferencesSection(
    val viewModel: SettingsViewModel,
    val onNavigateToPermissionManager: () -> Unit,
    val darkModeOption: State<DarkModeOption>,
    val showDarkModeDialog: MutableState<Boolean>,
    val fontSize: State<FontSizeOption>,
    val showFontSizeDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SettingItemWithValue(
            title = "暗黑模式",
            value = viewModel.getDarkModeText(darkModeOption.value),
            icon = Icons.Default.Palette,
            onClick = remember { { showDarkModeDialog.value = true } },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingItemWithValue(
            title = "字体大小",
            value = viewModel.getFontSizeText(fontSize.value),
            icon = Icons.Default.TextFields,
            onClick = remember { { showFontSizeDialog.value = true } },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingItem(
            title = "权限管理",
            subtitle = "管理应用权限",
            icon = Icons.Default.Person,
            onClick = onNavigateToPermissionManager,
        )
    }
}
