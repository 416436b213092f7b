/*
 * Wraps each NotificationApi call in safeApiCall and maps the successful Result's response to its
 * data payload, so callers receive Result of plain values. Every method passes the authorization
 * header through unchanged, and the class holds no state beyond the injected API.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.model.Notification
import com.galderen.ai.data.model.NotificationListResponse
import com.galderen.ai.data.model.NotificationSettings
import com.galderen.ai.data.remote.api.NotificationApi
import com.galderen.ai.data.remote.safeApiCall
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NotificationRepository @Inject constructor(
    private val notificationApi: NotificationApi
) {
    /**
     * Result.map does not catch exceptions from its lambda, so a successful response with null
     * data throws NullPointerException from this call instead of returning a failed Result; the
     * same holds for the other methods using data!!.
     */
    suspend fun getNotificationById(authHeader: String, notificationId: Long): Result<Notification> =
        safeApiCall { notificationApi.getNotificationById(authHeader, notificationId) }
            .map { it.data!! }

    /**
     * A null list becomes empty, so success without data reads as no notifications.
     */
    suspend fun getRecentNotifications(authHeader: String): Result<List<Notification>> =
        safeApiCall { notificationApi.getRecentNotifications(authHeader) }
            .map { it.data ?: emptyList() }

    suspend fun getAllNotifications(authHeader: String, page: Int = 1, pageSize: Int = 20): Result<NotificationListResponse> =
        safeApiCall { notificationApi.getAllNotifications(authHeader, page, pageSize) }
            .map { it.data!! }

    /**
     * Missing data or count reads as zero unread.
     */
    suspend fun getUnreadCount(authHeader: String): Result<Int> =
        safeApiCall { notificationApi.getUnreadCount(authHeader) }
            .map { it.data?.unreadCount ?: 0 }

    /**
     * The empty map drops the response body, keeping only success or the failure from safeApiCall.
     */
    suspend fun markAsRead(authHeader: String, notificationId: Long): Result<Unit> =
        safeApiCall { notificationApi.markAsRead(authHeader, notificationId) }
            .map { }

    /**
     * Yields the count the server reports as marked, or zero when absent.
     */
    suspend fun markAllAsRead(authHeader: String): Result<Int> =
        safeApiCall { notificationApi.markAllAsRead(authHeader) }
            .map { it.data?.markedCount ?: 0 }

    suspend fun deleteNotification(authHeader: String, notificationId: Long): Result<Unit> =
        safeApiCall { notificationApi.deleteNotification(authHeader, notificationId) }
            .map { }

    suspend fun getNotificationSettings(authHeader: String): Result<NotificationSettings> =
        safeApiCall { notificationApi.getNotificationSettings(authHeader) }
            .map { it.data!! }

    suspend fun updateNotificationSettings(authHeader: String, settings: NotificationSettings): Result<Unit> =
        safeApiCall { notificationApi.updateNotificationSettings(authHeader, settings) }
            .map { }
}
