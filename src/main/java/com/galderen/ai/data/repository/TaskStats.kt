package com.galderen.ai.data.repository

/**
 * 任务统计数据
 */
data class TaskStats(
    val completedTasks: Int,
    val totalTasks: Int,
    val todayReward: Int,
    val totalReward: Int,
    val chatDays: Int = 0
)
