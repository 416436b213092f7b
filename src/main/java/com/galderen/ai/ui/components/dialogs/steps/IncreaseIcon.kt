/*
 * Builds a composable plus icon tinted by the canIncrease flag.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * True gives primary tint, and false gives the outline color at 30% alpha for a dimmed look.
 */
@Composable
internal fun buildIncreaseIcon(canIncrease: Boolean): @Composable () -> Unit = {
    Icon(
        Icons.Default.Add,
        "增加",
        tint = if (canIncrease) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    )
}
