/*
 * Composable label contents and a preview are held as top-level values, so each lambda is created
 * once and every caller receives the same instance.
 */
package com.galderen.ai.ui.screens.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val taskClaimLabel: @Composable (RowScope.() -> Unit) = { Text("领取", style = MaterialTheme.typography.labelMedium) }

internal val taskShareLabel: @Composable (RowScope.() -> Unit) = { Text("分享", style = MaterialTheme.typography.labelMedium) }

/**
 * Renders the same text and style as taskClaimLabel, but as a separate lambda instance.
 */
internal val taskClaimLabelAlt: @Composable (RowScope.() -> Unit) = { Text("领取", style = MaterialTheme.typography.labelMedium) }

/**
 * Preview content that renders TaskCenterScreen with the argument 1.
 */
internal val taskCenterScreenPreview: @Composable (() -> Unit) = {
    TaskCenterScreen(1)
}
