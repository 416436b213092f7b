/*
 * Draws the plus icon. The caller decides `canIncrease`, and this only changes the tint between
 * primary and faded outline.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun AttributeRowIncreaseIcon(canIncrease: Boolean) {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "增加",
        tint = if (canIncrease) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    )
}
