/*
 * Renders a help icon at a fixed 20 dp, tinted with the theme's primary color and carrying a
 * hard-coded content description.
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
internal fun ComposableSingletonsCharacterCreationDialogLambda15() {
    androidx.compose.material3.Icon(
        imageVector = Icons.Default.Help,
        contentDescription = "查看解释",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}
