package com.galderen.ai.data.remote.api

/**
 * 重置密码请求
 */
data class ResetPasswordRequest(
    val phone: String,
    val code: String,
    val newPassword: String,
    val confirmPassword: String
)
