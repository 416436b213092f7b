/*
 * Pairs a display string with the Compose color used to draw it.
 */
package com.galderen.ai.ui.screens.notification

import androidx.compose.ui.graphics.Color

internal data class TagInfo(
    val text: String,
    val color: Color
)
