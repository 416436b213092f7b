/*
 * Supplies three fixed composable blocks for the subclass selection step. Two are RowScope button
 * contents that each show a single hard-coded text literal. The third is a padded badge in
 * onPrimary color and labelSmall style, which only reads well on a primary-colored background.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeping these blocks as object properties means no new lambda is allocated when a step reads
 * them.
 */
object `ComposableSingletons$SubclassSelectionStepKt` {
    // Content of the confirm button
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("\u2705 \u786e\u8ba4")
    }

    // Content of the back button
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("\u2b05\ufe0f \u4e0a\u4e00\u6b65")
    }

    // Badge shown on the selected card
    internal val lambda_3: @Composable () -> Unit = {
        Text(
            text = "\u5df2\u9009\u62e9",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
