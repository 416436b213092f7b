/*
 * Carries the uploaded item count and the server time returned after an upload.
 */
package com.galderen.ai.data.remote.api

data class DollUploadResponse(
    val uploadedCount: Int,
    val serverTime: Long
)
