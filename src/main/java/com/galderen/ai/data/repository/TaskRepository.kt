package com.galderen.ai.data.repository

import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.TaskDefinition
import com.galderen.ai.data.local.entity.UserTask

/**
 * 任务仓库接口
 */
interface TaskRepository {

    /**
     * 初始化用户任务
     */
    suspend fun initializeTasks(userId: Int)

    /**
     * 获取用户任务列表
     */
    suspend fun getUserTasks(userId: Int): List<UserTask>

    /**
     * 获取任务定义列表
     */
    suspend fun getTaskDefinitions(): List<TaskDefinition>

    /**
     * 记录用户行为
     */
    suspend fun recordAction(
        userId: Int,
        actionType: ActionType,
        params: Map<String, Any>? = null
    )

    /**
     * 检查并完成任务
     */
    suspend fun checkAndCompleteTask(userId: Int, taskId: String): Boolean

    /**
     * 领取任务奖励
     */
    suspend fun claimTask(userId: Int, taskId: String): Result<Int>

    /**
     * 获取任务统计
     */
    suspend fun getTaskStats(userId: Int): TaskStats

    /**
     * 每日任务重置检查
     */
    suspend fun resetDailyTasksIfNeeded(userId: Int)

    /**
     * 更新任务进度
     */
    suspend fun updateTaskProgress(userId: Int, taskId: String, currentCount: Int)

    /**
     * 检查收集者成就（收集布偶数量达标）
     */
    suspend fun checkCollectorAchievement(userId: Int, dollCount: Int)
}
