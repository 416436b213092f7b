package com.galderen.ai.data.remote.api

/**
 * 重置密码响应
 */
data class ResetPasswordResponse(
    val code: Int = 0,
    val message: String? = null
)
