/*
 * Provides a user's tasks, task definitions, claim results and statistics, taking them from a
 * remote API when an auth token is stored and from the local DAO otherwise. Each public call first
 * builds the auth header; a missing token, an unsuccessful response or an exception sends the call
 * down a local or default path instead of surfacing an error, except in claimTask, which reports
 * failure through Result. Task definitions fetched remotely are written to the DAO, while remotely
 * fetched user tasks are not. A login action also flips the cached daily login task to completed.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.local.database.TaskDao
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.TaskDefinition
import com.galderen.ai.data.local.entity.UserTask
import com.galderen.ai.data.remote.api.TaskApi
import com.galderen.ai.data.remote.api.TrackActionRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 任务仓库实现
 * 
 * 优先通过后端接口获取数据，未登录或请求失败时回退到本地缓存
 */
@Singleton
class TaskRepositoryImpl @Inject constructor(
    private val taskApi: TaskApi,
    private val taskDao: TaskDao,
    private val userPreferences: UserPreferences
) : TaskRepository {
    
    /**
     * Returns "Bearer " plus the stored token, or null when no token is stored; each remote method
     * checks this null first to choose its offline path.
     */
    private suspend fun getAuthHeader(): String? {
        return userPreferences.getAuthToken()?.let { "Bearer $it" }
    }
    
    /**
     * 记录用户行为 - 调用后端接口
     */
    override suspend fun recordAction(userId: Int, actionType: ActionType, params: Map<String, Any>?) {
        try {
            // Without a token nothing is sent and the local cache is left untouched.
            val token = getAuthHeader() ?: return
            taskApi.trackAction(token, userId, TrackActionRequest(actionType.name, params))
            
            // 登录行为：将本地每日登录任务标记为完成（仍需用户领取）
            if (actionType == ActionType.LOGIN) {
                // Runs only after trackAction returns without throwing; any exception here or in
                // the request is swallowed, so callers never learn that recording failed.
                markDailyLoginTaskAsCompleted(userId.toString())
            }
        } catch (e: Exception) {
            // 忽略错误
        }
    }
    
    /**
     * 获取用户任务状态
     */
    override suspend fun getUserTasks(userId: Int): List<UserTask> {
        return try {
            // The DAO keys users by the string form of the id while the API takes the Int, so 42
            // is looked up locally as "42".
            val token = getAuthHeader() ?: return taskDao.getUserTasks(userId.toString())
            val response = taskApi.getUserTasks(token, userId)
            
            if (response.isSuccessful) {
                // Status strings are matched exactly, so any other value, such as "completed" in
                // lower case, becomes PENDING; missing created or updated times are filled with
                // the current time. A null body yields an empty list rather than the cache, and
                // mapped tasks are not stored locally.
                response.body()?.map { dto ->
                    UserTask(
                        id = dto.id,
                        userId = dto.userId.toString(),
                        taskId = dto.taskId,
                        currentCount = dto.currentCount,
                        status = when (dto.status) {
                            "COMPLETED" -> com.galderen.ai.data.local.entity.TaskStatus.COMPLETED
                            "CLAIMED" -> com.galderen.ai.data.local.entity.TaskStatus.CLAIMED
                            else -> com.galderen.ai.data.local.entity.TaskStatus.PENDING
                        },
                        claimedAt = dto.claimedAt,
                        createdAt = dto.createdAt ?: System.currentTimeMillis(),
                        updatedAt = dto.updatedAt ?: System.currentTimeMillis(),
                        expiresAt = dto.expiresAt
                    )
                } ?: emptyList()
            } else {
                // A non-success HTTP response falls back to the cached tasks, as does any
                // exception below.
                taskDao.getUserTasks(userId.toString())
            }
        } catch (e: Exception) {
            taskDao.getUserTasks(userId.toString())
        }
    }
    
    /**
     * 获取任务定义
     */
    override suspend fun getTaskDefinitions(): List<TaskDefinition> {
        return try {
            val token = getAuthHeader() ?: return taskDao.getAllTaskDefinitions()
            val response = taskApi.getTaskDefinitions(token)
            
            if (response.isSuccessful) {
                // A null body gives an empty list, so nothing is cached and an empty list is
                // returned rather than the local definitions.
                val tasks = response.body() ?: emptyList()
                // 缓存任务定义
                tasks.forEach { taskDao.insertTaskDefinition(it) }
                tasks
            } else {
                taskDao.getAllTaskDefinitions()
            }
        } catch (e: Exception) {
            taskDao.getAllTaskDefinitions()
        }
    }
    
    /**
     * 领取任务奖励 - 通过后端接口
     */
    override suspend fun claimTask(userId: Int, taskId: String): Result<Int> {
        return try {
            // Claiming has no local fallback, so without a token it fails at once.
            val token = getAuthHeader() ?: return Result.failure(Exception("未登录"))
            val response = taskApi.claimTask(token, userId, taskId)
            
            if (response.isSuccessful) {
                val result = response.body()
                if (result?.success == true) {
                    // A successful claim with no reward field reports a reward of 0.
                    Result.success(result.reward ?: 0)
                } else {
                    // A null body lands here too and uses the generic message.
                    Result.failure(Exception(result?.message ?: "领取失败"))
                }
            } else {
                // The HTTP status code is kept in the message, for example "领取失败: 500".
                Result.failure(Exception("领取失败: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 检查任务完成 - 始终返回 true
     */
    override suspend fun checkAndCompleteTask(userId: Int, taskId: String): Boolean {
        return true
    }
    
    /**
     * 更新任务进度 - 空实现
     */
    override suspend fun updateTaskProgress(userId: Int, taskId: String, currentCount: Int) {
    }
    
    /**
     * 重置每日任务 - 空实现
     */
    override suspend fun resetDailyTasksIfNeeded(userId: Int) {
    }
    
    /**
     * 初始化任务 - 拉取一次用户任务
     */
    override suspend fun initializeTasks(userId: Int) {
        // The fetched list is discarded; the call's only effect is the remote request or local
        // read it triggers.
        getUserTasks(userId)
    }
    
    /**
     * 检查收藏成就 - 空实现
     */
    override suspend fun checkCollectorAchievement(userId: Int, dollCount: Int) {
    }
    
    /**
     * 获取任务统计
     */
    override suspend fun getTaskStats(userId: Int): TaskStats {
        return try {
            // Every failure path, including a missing token or a null body, returns all-zero
            // stats, so callers cannot tell failure from a new user.
            val token = getAuthHeader() ?: return TaskStats(0, 0, 0, 0, 0)
            val response = taskApi.getTaskStats(token, userId)
            
            if (response.isSuccessful) {
                response.body()?.let { dto ->
                    TaskStats(
                        completedTasks = dto.completedTasks,
                        totalTasks = dto.totalTasks,
                        todayReward = dto.todayReward,
                        totalReward = dto.totalReward,
                        chatDays = dto.chatDays
                    )
                } ?: TaskStats(0, 0, 0, 0, 0)
            } else {
                TaskStats(0, 0, 0, 0, 0)
            }
        } catch (e: Exception) {
            TaskStats(0, 0, 0, 0, 0)
        }
    }
    
    /**
     * 将本地缓存中待完成的每日登录任务标记为已完成
     */
    private suspend fun markDailyLoginTaskAsCompleted(userId: String) {
        try {
            val tasks = taskDao.getUserTasks(userId)
            // Only the first cached task with id "daily_login" is considered.
            val loginTask = tasks.find { it.taskId == "daily_login" }
            
            // COMPLETED or CLAIMED tasks are left as they are, so repeated logins do not reset a
            // claimed task back to COMPLETED.
            if (loginTask != null && loginTask.status == com.galderen.ai.data.local.entity.TaskStatus.PENDING) {
                val updatedTask = loginTask.copy(
                    currentCount = 1,
                    status = com.galderen.ai.data.local.entity.TaskStatus.COMPLETED,
                    updatedAt = System.currentTimeMillis()
                )
                // The copy keeps the original id and is written back through insertUserTask, with
                // the count set to 1 and a fresh update time.
                taskDao.insertUserTask(updatedTask)
                android.util.Log.d("TaskRepository", "Daily login task marked as COMPLETED for user $userId")
            }
        } catch (e: Exception) {
            // Failures are only logged; recordAction continues as if marking succeeded.
            android.util.Log.e("TaskRepository", "Failed to mark daily login task: ${e.message}")
        }
    }
}
