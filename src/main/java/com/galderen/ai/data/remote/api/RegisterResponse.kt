package com.galderen.ai.data.remote.api

/**
 * 注册响应
 */
data class RegisterResponse(
    val code: Int = 0,
    val message: String? = null,
    val data: RegisterData? = null
)
