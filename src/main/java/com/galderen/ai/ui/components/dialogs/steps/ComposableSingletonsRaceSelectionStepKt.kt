/*
 * Supplies two fixed composable blocks for the race selection step. The first lays out a dice
 * icon, an 8dp gap and the localized random_race string in a row. The second is a small text
 * badge, padded 8dp horizontally and 2dp vertically, that uses the onPrimary color and labelSmall
 * style. Its text is a hard-coded literal, not a string resource.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galderen.ai.R

/**
 * Because these are vals on an object, each block is built once and the same instance is shared by
 * every reader. The icon passes a null contentDescription, so accessibility services skip it and
 * rely on the label beside it.
 */
object `ComposableSingletons$RaceSelectionStepKt` {
    // Content of the "random race" button
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Casino, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.random_race))
    }

    // Badge shown on the selected card
    internal val lambda_2: @Composable () -> Unit = {
        Text(
            text = "\u5df2\u9009\u62e9",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
