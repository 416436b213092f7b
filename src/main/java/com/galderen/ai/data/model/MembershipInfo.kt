package com.galderen.ai.data.model

/**
 * 会员信息（api/membership/info），level 为会员等级
 */
data class MembershipInfo(
    val level: Int
)
