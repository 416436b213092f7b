/*
 * Shows the character class from a CharacterPreviewInfo as a small padded label in the theme's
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

class ClassPreviewLabel(
    private val previewInfo: CharacterPreviewInfo,
) {
    /**
     * This must run inside a composition because it reads MaterialTheme and emits a Text.
     */
    @Composable
    operator fun invoke() {
        // The text uses the theme's onSecondaryContainer color rather than the surrounding content
        // color.
        Text(
            text = previewInfo.characterClass,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelMedium,
        )

    }

}
