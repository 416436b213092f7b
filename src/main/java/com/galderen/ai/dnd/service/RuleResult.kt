/*
 * Holds one matched rule text with its similarity score and source.
 */
package com.galderen.ai.dnd.service

data class RuleResult(
    val content: String,
    val similarity: Float,
    val source: String,
)
