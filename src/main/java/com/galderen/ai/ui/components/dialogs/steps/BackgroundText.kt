/*
 * Builds a composable lambda that shows the background string after a fixed label, in body-medium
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
 * Theme values are read when the returned lambda is composed, not when the builder is called.
 */
@Composable
internal fun buildBackgroundText(background: String): @Composable () -> Unit = {
    Text(
        "背景: $background",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
    )
}
