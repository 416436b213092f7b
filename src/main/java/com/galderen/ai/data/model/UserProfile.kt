package com.galderen.ai.data.model

/**
 * 用户资料：UserProfilePreferences 从 DataStore 读出，V币余额与会员等级一并保存
 */
data class UserProfile(
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val signature: String = "",
    val birthday: String = "",
    val gender: String = "",
    val vCoin: Float = 0f,
    val limitedVCoin: Float = 0f,
    val limitedVCoinExpiry: Long = 0L,
    val level: Int = 0,
    val experience: Int = 0,
    val membershipLevel: Int = 0,
    val vipLevel: Int = 0
)
