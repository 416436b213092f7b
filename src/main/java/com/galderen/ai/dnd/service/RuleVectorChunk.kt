/*
 * Describes a rule chunk before embedding; category falls back to "general" when omitted.
 */
package com.galderen.ai.dnd.service

data class RuleVectorChunk(
    val id: String,
    val title: String,
    val content: String,
    val source: String,
    val category: String = "general",
)
