package com.galderen.ai.data.remote.api

/**
 * 发送验证码响应
 */
data class SendCodeResponse(
    val code: Int = 0,
    val message: String? = null
)
