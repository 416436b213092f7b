package com.galderen.ai.data.remote.api

import com.galderen.ai.data.local.entity.TaskDefinition
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 任务系统API
 */
interface TaskApi {

    /**
     * 获取任务定义列表
     */
    @GET("api/tasks/definitions")
    suspend fun getTaskDefinitions(
        @Header("Authorization") authorization: String
    ): Response<List<TaskDefinition>>

    /**
     * 获取用户任务列表
     */
    @GET("api/tasks/{userId}")
    suspend fun getUserTasks(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int
    ): Response<List<UserTaskDto>>

    /**
     * 追踪用户行为
     */
    @POST("api/tasks/{userId}/track")
    suspend fun trackAction(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int,
        @Body request: TrackActionRequest
    ): Response<TrackActionResponse>

    /**
     * 获取任务统计
     */
    @GET("api/tasks/{userId}/stats")
    suspend fun getTaskStats(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int
    ): Response<TaskStatsResponse>

    /**
     * 领取任务奖励
     */
    @POST("api/tasks/{userId}/{taskId}/claim")
    suspend fun claimTask(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int,
        @Path("taskId") taskId: String
    ): Response<ClaimTaskResponse>

    /**
     * 检查收集者成就
     */
    @POST("api/tasks/{userId}/check-collector")
    suspend fun checkCollectorAchievement(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int,
        @Body request: CheckCollectorRequest
    ): Response<CheckCollectorResponse>

    /**
     * 管理员初始化任务
     */
    @POST("api/tasks/admin/initialize")
    suspend fun initializeTasks(
        @Header("Authorization") authorization: String
    ): Response<InitializeResponse>

    /**
     * 增加限时积分
     */
    @POST("api/tasks/{userId}/addLimitedCredits")
    suspend fun addLimitedCredits(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: Int,
        @Body request: AddLimitedCreditsRequest
    ): Response<AddLimitedCreditsResponse>
}
