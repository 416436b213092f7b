package com.galderen.ai.data.repository

/**
 * VRM文件信息
 */
data class VrmFileInfo(
    val fileName: String,
    val filePath: String,
    val fileSize: Long,
    val uploadTime: Long,
    val sourceUri: String? = null
)
