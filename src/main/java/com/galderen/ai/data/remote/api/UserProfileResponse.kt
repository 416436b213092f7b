package com.galderen.ai.data.remote.api

/** 服务器返回的原始用户资料 */
data class UserProfileResponse(
    val userId: Int? = null,
    val nickname: String? = null,
    val signature: String? = null,
    val birthday: String? = null,
    val avatarUrl: String? = null,
    val gender: String? = null
)
