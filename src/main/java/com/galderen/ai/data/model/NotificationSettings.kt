/*
 * Per-user push switches read by Gson as integer flags, each defaulting to 1 when built in Kotlin
 * without that argument; the four helpers turn a flag into a Boolean.
 */
package com.galderen.ai.data.model

import com.google.gson.annotations.SerializedName

/**
 * 通知设置数据模型
 */
data class NotificationSettings(
    @SerializedName("userId") val userId: Int,
    @SerializedName("membershipExpirePush") val membershipExpirePush: Int = 1,
    @SerializedName("autoRenewFailPush") val autoRenewFailPush: Int = 1,
    @SerializedName("systemNoticePush") val systemNoticePush: Int = 1,
    @SerializedName("activityPush") val activityPush: Int = 1
) {
    /**
     * Only the value 1 enables a push; 0 or any other number reads as disabled.
     */
    fun isMembershipExpirePushEnabled(): Boolean = membershipExpirePush == 1
    fun isAutoRenewFailPushEnabled(): Boolean = autoRenewFailPush == 1
    fun isSystemNoticePushEnabled(): Boolean = systemNoticePush == 1
    fun isActivityPushEnabled(): Boolean = activityPush == 1
}
