/*
 * Draws a tag as bracketed text, so "rare" shows as "[rare]", in the theme's primary colour and
 * small body style with slight padding.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ItemDetailTag(
    private val tag: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "[$tag]",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
