/*
 * Draws the Material close icon tinted with the theme's error color, so it stands out as a
 * warning-colored dismiss control.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun AvatarPickerCloseIcon() {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = MaterialTheme.colorScheme.error
    )
}
