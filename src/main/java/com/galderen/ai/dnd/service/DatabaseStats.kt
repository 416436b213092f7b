package com.galderen.ai.dnd.service

/**
 * Database statistics.
 */
data class DatabaseStats(
    val totalChunks: Int,
    val totalKeywords: Int,
    val isReady: Boolean,
)
