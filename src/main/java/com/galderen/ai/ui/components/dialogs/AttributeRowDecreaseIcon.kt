/*
 * Draws the minus icon. The tint only signals state: values above 8 get the primary color,
 * anything else a faded outline.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun AttributeRowDecreaseIcon(value: Int) {
    Icon(
        imageVector = Icons.Default.Remove,
        contentDescription = "减少",
        tint = if (value > 8) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    )
}
