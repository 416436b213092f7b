/*
 * Renders the story mode menu label. While story mode is active, it adds an in-progress marker and
 * dims the text to half-alpha onSurfaceVariant.
 */
package com.galderen.ai.ui.screens.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StoryModeLabel(private val isInStoryMode: Boolean) {
    @Composable operator fun invoke() {
        Text(text = if (isInStoryMode) "故事模式 (进行中)" else "故事模式", color = if (isInStoryMode) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f) else MaterialTheme.colorScheme.onSurface)
    }
}
