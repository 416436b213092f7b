package com.galderen.ai.data.remote.api

/**
 * 任务统计响应
 */
data class TaskStatsResponse(
    val completedTasks: Int,
    val totalTasks: Int,
    val todayReward: Int,
    val totalReward: Int,
    val chatDays: Int = 0
)
