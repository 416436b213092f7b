/*
 * Renders the app theme in light and dark modes for the IDE preview pane, and both previews pass
 * empty content, so only the theme wrapper runs.
 */
package com.galderen.ai.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.galderen.ai.ui.theme.GalderenTheme

// ============ Material Design 3 主题预览（Light）============

@Preview(name = "Light Theme")
@Composable
fun ThemePreviewLight() {
    GalderenTheme(darkTheme = false) {
    }
}

// ============ Material Design 3 主题预览（Dark）============

@Preview(name = "Dark Theme")
@Composable
fun ThemePreviewDark() {
    GalderenTheme(darkTheme = true) {
    }
}
