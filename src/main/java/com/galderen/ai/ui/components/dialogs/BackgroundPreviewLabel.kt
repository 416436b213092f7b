/*
 * Shows the background name from a CharacterPreviewInfo as a small padded label in the theme's
 * labelMedium style.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galderen.ai.dnd.CharacterPreviewInfo

/**
 * The instance holds the preview data, and calling it inside a composition emits the Text.
 */
class BackgroundPreviewLabel(
    private val previewInfo: CharacterPreviewInfo,
) {
    @Composable
    operator fun invoke() {
        // No color is passed, so the Text uses the surrounding content color.
        Text(
            text = previewInfo.background,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelMedium,
        )

    }

}
