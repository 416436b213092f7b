package com.galderen.ai.data.model

/**
 * 登录会话：UserPreferences 从 DataStore 读出，userId 为 -1 表示未登录
 */
data class AuthSession(
    val isLoggedIn: Boolean = false,
    val username: String = "",
    val password: String = "",
    val rememberMe: Boolean = false,
    val userId: Int = -1
)
