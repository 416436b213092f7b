/*
 * Room DAO for a task system built on three tables: task_definitions is the catalog of tasks and
 * their rewards, user_tasks holds one progress row per userId and taskId, and task_progress_logs
 * gets one row per counted action. The status, progress and claim updates only change a row that
 * already exists, so a user_tasks row has to be inserted before they have any effect. The reward
 * statistics join user_tasks to task_definitions on taskId, and the dedupe queries keep the lowest
 * rowid in each group.
 */
package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.TaskDefinition
import com.galderen.ai.data.local.entity.TaskProgressLog
import com.galderen.ai.data.local.entity.TaskStatus
import com.galderen.ai.data.local.entity.UserTask
import kotlinx.coroutines.flow.Flow

/**
 * 任务数据访问对象
 */
@Dao
interface TaskDao {

    // ============================================================
    // 任务定义
    // ============================================================

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTaskDefinition(task: TaskDefinition)

    /**
     * IGNORE skips any definition whose key already exists, so re-seeding the catalog keeps the
     * stored rows unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTaskDefinitions(tasks: List<TaskDefinition>)

    /**
     * Inactive definitions are hidden, and rows come in ascending sortOrder.
     */
    @Query("SELECT * FROM task_definitions WHERE isActive = 1 ORDER BY sortOrder ASC")
    suspend fun getAllTaskDefinitions(): List<TaskDefinition>

    @Query("SELECT * FROM task_definitions WHERE isActive = 1 ORDER BY sortOrder ASC")
    fun getAllTaskDefinitionsFlow(): Flow<List<TaskDefinition>>

    /**
     * If duplicate rows share a taskId, Room returns the first row it reads.
     */
    @Query("SELECT * FROM task_definitions WHERE taskId = :taskId")
    suspend fun getTaskDefinition(taskId: String): TaskDefinition?

    @Query("DELETE FROM task_definitions WHERE rowid NOT IN (SELECT MIN(rowid) FROM task_definitions GROUP BY taskId)")
    suspend fun removeDuplicateTaskDefinitions()

    // ============================================================
    // 用户任务进度
    // ============================================================

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUserTask(userTask: UserTask)

    @Update
    suspend fun updateUserTask(userTask: UserTask)

    /**
     * Returns rows of every status, in no defined order.
     */
    @Query("SELECT * FROM user_tasks WHERE userId = :userId")
    suspend fun getUserTasks(userId: String): List<UserTask>

    @Query("SELECT * FROM user_tasks WHERE userId = :userId")
    fun getUserTasksFlow(userId: String): Flow<List<UserTask>>

    @Query("SELECT * FROM user_tasks WHERE userId = :userId AND taskId = :taskId")
    suspend fun getUserTask(userId: String, taskId: String): UserTask?

    @Query("SELECT * FROM user_tasks WHERE userId = :userId AND status = :status")
    fun getUserTasksByStatus(userId: String, status: TaskStatus): Flow<List<UserTask>>

    /**
     * Sets only status and updatedAt, leaving currentCount and claimedAt as they are. If no row
     * exists for the user and task pair, nothing is written.
     */
    @Query("""
        UPDATE user_tasks
        SET status = :status, updatedAt = :timestamp
        WHERE userId = :userId AND taskId = :taskId
    """)
    /**
     * The timestamp is written to updatedAt for whatever status is passed, not only COMPLETED.
     */
    suspend fun updateTaskStatus(userId: String, taskId: String, status: TaskStatus, timestamp: Long = System.currentTimeMillis())

    /**
     * Count and status change in one statement, so a reader never sees one without the other. The
     * count is stored as given, with no check against any target.
     */
    @Query("""
        UPDATE user_tasks
        SET currentCount = :count, status = :status, updatedAt = :timestamp
        WHERE userId = :userId AND taskId = :taskId
    """)
    suspend fun updateTaskProgress(userId: String, taskId: String, count: Int, status: TaskStatus, timestamp: Long = System.currentTimeMillis())

    /**
     * The status becomes CLAIMED whatever it was before. The reward sums count only COMPLETED
     * rows, so a task worth 20 adds 20 to the total until it is claimed and 0 after.
     */
    @Query("""
        UPDATE user_tasks
        SET status = 'CLAIMED', claimedAt = :timestamp
        WHERE userId = :userId AND taskId = :taskId
    """)
    suspend fun claimTask(userId: String, taskId: String, timestamp: Long = System.currentTimeMillis())

    /**
     * Keeps the lowest rowid of each user and task pair: rows with rowids 4, 9 and 12 for one pair
     * leave only 4.
     */
    @Query("DELETE FROM user_tasks WHERE rowid NOT IN (SELECT MIN(rowid) FROM user_tasks GROUP BY userId, taskId)")
    suspend fun removeDuplicateUserTasks()

    // ============================================================
    // 任务进度日志
    // ============================================================

    @Insert
    suspend fun insertProgressLog(log: TaskProgressLog)

    /**
     * Counts log rows, one per logged action, and does not sum any value. The date matches only as
     * an exact string, so it must be formatted the same way as when the logs were written.
     */
    @Query("""
        SELECT COUNT(*) FROM task_progress_logs
        WHERE userId = :userId AND actionType = :actionType
        AND date = :date
    """)
    suspend fun getActionCount(userId: String, actionType: ActionType, date: String): Int

    /**
     * The same count as getActionCount, but over all dates.
     */
    @Query("""
        SELECT COUNT(*) FROM task_progress_logs
        WHERE userId = :userId AND actionType = :actionType
    """)
    suspend fun getTotalActionCount(userId: String, actionType: ActionType): Int

    // ============================================================
    // 统计查询
    // ============================================================

    @Query("""
        SELECT COALESCE(SUM(task_definitions.reward), 0) FROM user_tasks
        INNER JOIN task_definitions ON task_definitions.taskId = user_tasks.taskId
        WHERE user_tasks.userId = :userId AND user_tasks.status = 'COMPLETED'
        AND user_tasks.updatedAt >= :today
    """)
    /**
     * The reward of each task comes from its definition; a task without a definition adds
     * nothing. updatedAt is the time of the last status change. COALESCE turns an empty sum
     * into 0.
     */
    suspend fun getTodayReward(userId: String, today: Long): Int

    /**
     * Sums the rewards over all time, and definitions with isActive = 0 still count here.
     * Completed tasks worth 10 and 30 give 40, and no completed rows give 0.
     */
    @Query("""
        SELECT COALESCE(SUM(task_definitions.reward), 0) FROM user_tasks
        INNER JOIN task_definitions ON task_definitions.taskId = user_tasks.taskId
        WHERE user_tasks.userId = :userId AND user_tasks.status = 'COMPLETED'
    """)
    suspend fun getTotalReward(userId: String): Int

    /**
     * Counts rows rather than distinct tasks, so a duplicated row counts twice until
     * removeDuplicateUserTasks runs.
     */
    @Query("""
        SELECT COUNT(*) FROM user_tasks
        WHERE userId = :userId AND status = 'COMPLETED'
    """)
    suspend fun getCompletedTaskCount(userId: String): Int

    /**
     * Counts active catalog entries only, whatever any user has done.
     */
    @Query("""
        SELECT COUNT(*) FROM task_definitions
        WHERE isActive = 1
    """)
    suspend fun getTotalTaskCount(): Int

    // ============================================================
    // 重置（每日/每周任务）
    // ============================================================

    @Query("""
        UPDATE user_tasks
        SET status = 'PENDING', currentCount = 0
        WHERE userId = :userId AND taskId IN (
            SELECT taskId FROM task_definitions
            WHERE taskType = 'DAILY'
        )
    """)
    /**
     * Only DAILY tasks are reset. CLAIMED rows are reset too, but claimedAt is left
     * as it is.
     */
    suspend fun resetDailyTasks(userId: String)
}
