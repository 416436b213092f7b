/*
 * Wraps the Material 3 Button so that every caller gets the same color pairs: primary and
 * onPrimary while enabled, surfaceVariant and onSurfaceVariant while disabled. Callers pass only
 * the click handler, an optional modifier, the enabled flag and the row content. The colors are
 * read from MaterialTheme during composition, so the button has to be composed inside a theme such
 * as GalderenTheme to get the app palette. The preview shows one instance in each state.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.galderen.ai.ui.theme.GalderenTheme

/**
 * Кнопка-примитив Врагмита. Тонкая обёртка над M3 Button.
 * Цвета берёт из MaterialTheme — при смене темы обновляется автоматически.
 */
@Composable
fun GalderenButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // The enabled flag goes straight to Button. When it is false, Button ignores clicks and
    // switches to the disabled color pair below.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        content = content
    )
}

@Preview(showBackground = true, widthDp = 360)
@Composable
fun GalderenButtonPreview() {
    // Wrapping the preview in GalderenTheme makes MaterialTheme.colorScheme resolve to the app
    // palette rather than the library defaults.
    GalderenTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            GalderenButton(onClick = {}) {
                Text("Амулет Жрицы")
            }
            // This instance is here to show the surfaceVariant and onSurfaceVariant disabled pair
            // next to the enabled one.
            GalderenButton(onClick = {}, enabled = false) {
                Text("Иконка")
            }
        }
    }
}
