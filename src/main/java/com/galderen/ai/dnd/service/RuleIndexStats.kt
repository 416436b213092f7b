package com.galderen.ai.dnd.service

// 规则索引统计
data class RuleIndexStats(
    val isIndexed: Boolean,
    val totalChunks: Int,
    val version: String,
    val isDatabaseReady: Boolean
)
