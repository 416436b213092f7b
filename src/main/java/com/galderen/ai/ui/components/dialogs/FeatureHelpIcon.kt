/*
 * Renders a 20 dp help icon tinted with the theme's primary color.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Help
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FeatureHelpIcon() {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Help,
        contentDescription = "查看解释",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
