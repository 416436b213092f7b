package com.galderen.ai.data.remote.api

/**
 * 更新用户资料响应。
 */
data class UpdateProfileResponse(
    val success: Boolean = false,
    val message: String? = null
)
