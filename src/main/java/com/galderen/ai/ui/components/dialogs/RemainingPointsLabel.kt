/*
 * Shows the remaining points from a CharacterPreviewInfo as a primary-colored label in the theme's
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

class RemainingPointsLabel(
    private val previewInfo: CharacterPreviewInfo,
) {
    @Composable
    operator fun invoke() {
        // The text is a fixed prefix followed by remainingPoints, so a value of 5 ends the label
        // with 5. Padding is 8 by 4 dp, while the other preview labels use 10 by 3 dp.
        Text(
            text = "\u5269\u4f59\u70b9\u6570: ${previewInfo.remainingPoints}",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )

    }

}
