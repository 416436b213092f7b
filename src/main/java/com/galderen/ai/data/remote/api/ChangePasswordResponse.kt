package com.galderen.ai.data.remote.api

// 修改密码响应数据类
data class ChangePasswordResponse(
    val code: Int = 0,
    val message: String? = null
)
