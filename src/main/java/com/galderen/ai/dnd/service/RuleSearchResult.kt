/*
 * Carries one rule search hit with its identity, title, text, similarity score, source and
 * category.
 */
package com.galderen.ai.dnd.service

data class RuleSearchResult(
    val id: String,
    val title: String,
    val content: String,
    val similarity: Float,
    val source: String,
    val category: String
)
