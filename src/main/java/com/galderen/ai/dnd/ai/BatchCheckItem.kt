/*
 * Holds one check's outcome: type, ability, roll total, success and critical flags.
 */
package com.galderen.ai.dnd.ai

data class BatchCheckItem(
    val type: String,
    val ability: String,
    val total: Int,
    val success: Boolean,
    val critical: Boolean
)
