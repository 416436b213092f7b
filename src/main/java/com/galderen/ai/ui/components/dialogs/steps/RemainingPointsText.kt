/*
 * Builds a composable label showing the remaining point count in primary color and label-medium
 * type.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The count is interpolated as is, so zero or negative values show unchanged.
 */
@Composable
internal fun buildRemainingPointsText(remainingPoints: Int): @Composable () -> Unit = {
    Text(
        "剩余点数: $remainingPoints",
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}
