/*
 * Chooses the Material 3 color scheme and type scale at run time. Settings code writes the
 * dark-mode option and font size into the snapshot-backed fields of ThemeSettingsState through
 * updateThemeSettings. GalderenAppTheme reads those fields during composition, resolves the dark
 * flag against the system setting and passes both values to GalderenTheme, which builds the
 * MaterialTheme. Because the reads happen inside composition, a later write recomposes the root
 * theme with no extra wiring.
 */
package com.galderen.ai.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.galderen.ai.data.model.DarkModeOption
import com.galderen.ai.data.model.FontSizeOption

/**
 * 运行时主题状态：设置页写入，GalderenAppTheme 读取。
 * 使用 Compose 快照状态，所以修改后正在运行的界面会自动重组为新主题。
 */
internal object ThemeSettingsState {
    /**
     * These defaults apply until updateThemeSettings is first called: follow the system setting
     * and use the unscaled type scale.
     */
    var darkModeOption by mutableStateOf(DarkModeOption.SYSTEM)
    var fontSize by mutableStateOf(FontSizeOption.MEDIUM)
}

/** 更新运行时的深色模式与字号（ApplyThemeSettings、SettingsViewModel 调用）。 */
fun updateThemeSettings(darkModeOption: DarkModeOption, fontSize: FontSizeOption) {
    ThemeSettingsState.darkModeOption = darkModeOption
    ThemeSettingsState.fontSize = fontSize
}

/**
 * 基础主题：颜色由 darkTheme 决定，字号由 fontSize 决定。
 * 预览直接使用；运行时由 GalderenAppTheme 传入当前设置。
 */
@Composable
fun GalderenTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    fontSize: FontSizeOption = FontSizeOption.MEDIUM,
    content: @Composable () -> Unit
) {
    // Keyed on fontSize, so the Typography is rebuilt only when the size option changes, not when
    // only the dark flag changes.
    val typography = remember(fontSize) { typographyFor(fontSize) }
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = typography,
        content = content
    )
}

/**
 * 应用根主题（MainActivity）：跟随 updateThemeSettings 写入的深色模式与字号。
 * DarkModeOption.SYSTEM 时跟随系统深色设置。
 */
@Composable
fun GalderenAppTheme(content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    // Reading the state here, inside composition, is what subscribes this composable to later
    // writes.
    val darkTheme = when (ThemeSettingsState.darkModeOption) {
        DarkModeOption.SYSTEM -> systemDark
        DarkModeOption.ON -> true
        DarkModeOption.OFF -> false
    }
    GalderenTheme(
        darkTheme = darkTheme,
        fontSize = ThemeSettingsState.fontSize,
        content = content
    )
}
