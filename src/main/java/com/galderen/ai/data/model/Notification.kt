/*
 * Gson-mapped notification record whose read flag arrives as an integer; isRead() counts only 1 as
 * read, and a null userId marks a notification meant for everyone.
 */
package com.galderen.ai.data.model

import com.google.gson.annotations.SerializedName

/**
 * 通知消息数据模型
 */
data class Notification(
    @SerializedName("id") val id: Long,
    @SerializedName("userId") val userId: Int?,  // 可为null表示全局通知
    @SerializedName("type") val type: String,
    @SerializedName("title") val title: String,
    @SerializedName("content") val content: String,
    @SerializedName("isRead") val isRead: Int = 0,
    @SerializedName("extraData") val extraData: String?,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("readAt") val readAt: String?
) {
    /**
     * 是否已读
     */
    fun isRead(): Boolean = isRead == 1

    /**
     * 是否为全局通知
     */
    fun isGlobalNotification(): Boolean = userId == null

    /**
     * 通知类型常量
     */
    companion object {
        /**
         * Strings matched against the type field, which is a plain String, so a type outside these
         * four is kept as-is rather than rejected.
         */
        const val TYPE_MEMBERSHIP_EXPIRE = "MEMBERSHIP_EXPIRE"
        const val TYPE_AUTO_RENEW_FAIL = "AUTO_RENEW_FAIL"
        const val TYPE_SYSTEM_NOTICE = "SYSTEM_NOTICE"
        const val TYPE_ACTIVITY = "ACTIVITY"
    }
}
