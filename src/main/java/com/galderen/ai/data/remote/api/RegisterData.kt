package com.galderen.ai.data.remote.api

/**
 * 注册数据
 */
data class RegisterData(
    val userId: Int = 0,
    val phone: String = "",
    val token: String = "",
    val expires: String = "",
    val registerReward: Float? = null
)
