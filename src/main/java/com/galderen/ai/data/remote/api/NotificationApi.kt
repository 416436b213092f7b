/*
 * Declares Retrofit endpoints for reading, counting, marking, deleting and configuring the user's
 * notifications. Each is a suspend function returning the raw Response around the ApiResponse
 * wrapper, so a caller can check the HTTP status before the body's code, as safeApiCall does. The
 * caller supplies the complete Authorization header value on every call. Two small data classes
 * give shape to the count payloads.
 */
package com.galderen.ai.data.remote.api

import com.galderen.ai.data.model.ApiResponse
import com.galderen.ai.data.model.Notification
import com.galderen.ai.data.model.NotificationListResponse
import com.galderen.ai.data.model.NotificationSettings
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 通知接口：每个调用都带 Authorization 头，返回 ApiResponse 包装
 */
interface NotificationApi {

    @GET("api/notifications/{id}")
    suspend fun getNotificationById(
        @Header("Authorization") authHeader: String,
        @Path("id") id: Long
    ): Response<ApiResponse<Notification>>

    @GET("api/notifications/recent")
    suspend fun getRecentNotifications(
        @Header("Authorization") authHeader: String
    ): Response<ApiResponse<List<Notification>>>

    /**
     * Both paging values go into the query string exactly as given; no defaults are set here, so
     * every caller must pass them.
     */
    @GET("api/notifications")
    suspend fun getAllNotifications(
        @Header("Authorization") authHeader: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int
    ): Response<ApiResponse<NotificationListResponse>>

    @GET("api/notifications/unread-count")
    suspend fun getUnreadCount(
        @Header("Authorization") authHeader: String
    ): Response<ApiResponse<UnreadCountData>>

    /**
     * Void as the data type means the wrapper carries no payload; success is judged from the HTTP
     * status and the code alone.
     */
    @PUT("api/notifications/{id}/read")
    suspend fun markAsRead(
        @Header("Authorization") authHeader: String,
        @Path("id") id: Long
    ): Response<ApiResponse<Void>>

    /**
     * The count of notifications the server marked comes back inside MarkedCountData.
     */
    @PUT("api/notifications/read-all")
    suspend fun markAllAsRead(
        @Header("Authorization") authHeader: String
    ): Response<ApiResponse<MarkedCountData>>

    @DELETE("api/notifications/{id}")
    suspend fun deleteNotification(
        @Header("Authorization") authHeader: String,
        @Path("id") id: Long
    ): Response<ApiResponse<Void>>

    @GET("api/notifications/settings")
    suspend fun getNotificationSettings(
        @Header("Authorization") authHeader: String
    ): Response<ApiResponse<NotificationSettings>>

    /**
     * The whole NotificationSettings object is serialized as the JSON request body.
     */
    @PUT("api/notifications/settings")
    suspend fun updateNotificationSettings(
        @Header("Authorization") authHeader: String,
        @Body settings: NotificationSettings
    ): Response<ApiResponse<Void>>
}

/** {unreadCount} */
data class UnreadCountData(val unreadCount: Int)

/** {markedCount} */
data class MarkedCountData(val markedCount: Int)
