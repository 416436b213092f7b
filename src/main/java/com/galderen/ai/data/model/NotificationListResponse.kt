package com.galderen.ai.data.model

import com.google.gson.annotations.SerializedName

/**
 * 通知列表响应数据模型
 */
data class NotificationListResponse(
    @SerializedName("notifications") val notifications: List<Notification>,
    @SerializedName("unreadCount") val unreadCount: Int,
    @SerializedName("page") val page: Int,
    @SerializedName("pageSize") val pageSize: Int
)
