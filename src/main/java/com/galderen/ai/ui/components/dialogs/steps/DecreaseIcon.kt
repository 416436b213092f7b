/*
 * Builds a composable minus icon tinted by the given score.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Scores above 8 get primary tint, and 8 or less gets the outline color at 30% alpha, so 9 looks
 * bright and 8 looks faded.
 */
@Composable
internal fun buildDecreaseIcon(score: Int): @Composable () -> Unit = {
    Icon(
        Icons.Default.Remove,
        "减少",
        tint = if (score > 8) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    )
}
