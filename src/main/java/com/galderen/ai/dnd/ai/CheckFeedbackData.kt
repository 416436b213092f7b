package com.galderen.ai.dnd.ai

/**
 * A critical with success false denotes a fumble; detail holds free-form text.
 */
data class CheckFeedbackData(
    val type: String,
    val total: Int,          // total roll
    val success: Boolean,    // success/fail
    val critical: Boolean,   // critical hit/fumble
    val detail: String
)
