package com.galderen.ai.data.repository

/**
 * Document generation result payload
 */
data class DocumentGenerationResult(
    val success: Boolean,
    val fileName: String? = null,
    val downloadUrl: String? = null,
    val fileSize: Long? = null,
    val mimeType: String? = null,
    val errorMessage: String? = null
)
