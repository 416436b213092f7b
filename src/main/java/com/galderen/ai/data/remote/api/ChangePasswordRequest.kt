package com.galderen.ai.data.remote.api

// 修改密码请求数据类
data class ChangePasswordRequest(
    val oldPassword: String,     // 原密码
    val newPassword: String,     // 新密码
    val confirmPassword: String  // 确认新密码
)
