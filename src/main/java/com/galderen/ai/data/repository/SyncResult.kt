package com.galderen.ai.data.repository

/**
 * 同步结果
 */
data class SyncResult(
    val success: Boolean,
    val uploadedCount: Int = 0,
    val downloadedCount: Int = 0,
    val deletedCount: Int = 0,
    val message: String = ""
)
