package com.galderen.ai.data.remote.api

/**
 * 发送验证码请求
 */
data class SendCodeRequest(
    val phone: String,
    val type: Int,
    val captchaCode: String
)
