package com.galderen.ai.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Элемент меню истории.
 */
data class StoryMenuItem(
    val id: String,
    val icon: ImageVector,
    val label: String,
    val description: String
)
