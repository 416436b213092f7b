/*
 * Internal rule chunk paired with its embedding; data-class equality compares that array by
 * reference.
 */
package com.galderen.ai.dnd.service

internal data class StoredRuleChunk(
    val id: String,
    val title: String,
    val content: String,
    val embedding: FloatArray,
    val source: String,
    val category: String,
)
