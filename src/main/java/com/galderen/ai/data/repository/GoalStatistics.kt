package com.galderen.ai.data.repository

/**
 * 目标统计信息
 */
data class GoalStatistics(
    val activeGoals: Int,
    val completedGoals: Int,
    val averageProgress: Float
)
