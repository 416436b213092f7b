/*
 * Holds one piece of rule text with its id, title, keywords and source.
 */
package com.galderen.ai.dnd.service

data class RuleChunk(
    val id: String,
    val title: String,
    val content: String,
    val keywords: List<String>,
    val source: String
)
