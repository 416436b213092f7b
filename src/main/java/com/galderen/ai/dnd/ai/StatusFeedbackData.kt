/*
 * Plain string record for one status change: attribute, change, current value and note.
 */
package com.galderen.ai.dnd.ai

data class StatusFeedbackData(
    val attribute: String,
    val change: String,
    val currentValue: String,
    val note: String
)
