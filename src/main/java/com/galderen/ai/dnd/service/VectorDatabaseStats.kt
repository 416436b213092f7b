package com.galderen.ai.dnd.service

/**
 * 向量数据库统计信息
 */
data class VectorDatabaseStats(
    val totalChunks: Int,
    val isInitialized: Boolean,
    val vectorDimension: Int
)
