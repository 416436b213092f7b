/*
 * Wraps the goal DAO so callers can create, query, update and change the status of player goals
 * tied to a story, and most methods pass straight through. Progress is held in the 0..100 range by
 * clamping. The current value instead counts up toward targetValue and completes an active goal
 * once it reaches that target. Main goals are built from a per-category table that picks the
 * title, narrative weight, JSON-encoded keywords and completion conditions. Sub-goals for POWER,
 * EMPIRE and LOVE are built separately and linked through parentGoalId, so the main goal's id must
 * be known before createSubGoalsForMainGoal is called.
 */
package com.galderen.ai.data.repository

import com.google.gson.Gson
import com.galderen.ai.data.local.database.PlayerGoalDao
import com.galderen.ai.data.local.entity.ConditionType
import com.galderen.ai.data.local.entity.GoalCategory
import com.galderen.ai.data.local.entity.GoalCompletionCondition
import com.galderen.ai.data.local.entity.GoalStatus
import com.galderen.ai.data.local.entity.GoalType
import com.galderen.ai.data.local.entity.PlayerGoal
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * 玩家目标仓库
 *
 * 负责玩家目标的 CRUD 操作和目标进度管理
 */
@Singleton
class PlayerGoalRepository @Inject constructor(
    private val goalDao: PlayerGoalDao
) {
    /**
     * Serializes the keyword and completion-condition lists into JSON strings, which is the form
     * createMainGoal stores in those PlayerGoal fields.
     */
    private val gson = Gson()

    // ==================== 基础 CRUD ====================

    /**
     * 创建目标
     */
    suspend fun createGoal(goal: PlayerGoal): Long {
        // Returns whatever the DAO insert returns; createMainGoal calls this and discards that
        // value.
        return goalDao.insertGoal(goal)
    }

    /**
     * 批量创建目标
     */
    suspend fun createGoals(goals: List<PlayerGoal>): List<Long> {
        return goalDao.insertGoals(goals)
    }

    /**
     * 更新目标
     */
    suspend fun updateGoal(goal: PlayerGoal) {
        // Stamps updatedAt with the current time on a copy, so callers need not set it; the passed
        // object keeps its old timestamp.
        goalDao.updateGoal(goal.copy(updatedAt = System.currentTimeMillis()))
    }

    /**
     * 删除目标
     */
    suspend fun deleteGoal(goal: PlayerGoal) {
        goalDao.deleteGoal(goal)
    }

    /**
     * 根据 ID 删除目标
     */
    suspend fun deleteGoalById(goalId: String) {
        goalDao.deleteGoalById(goalId)
    }

    /**
     * 删除故事的所有目标
     */
    suspend fun deleteGoalsByStoryId(storyId: String) {
        goalDao.deleteGoalsByStoryId(storyId)
    }

    // ==================== 查询 ====================

    /**
     * 根据 ID 获取目标
     */
    suspend fun getGoalById(goalId: String): PlayerGoal? {
        return goalDao.getGoalById(goalId)
    }

    /**
     * 获取故事的所有目标
     */
    suspend fun getGoalsByStoryId(storyId: String): List<PlayerGoal> {
        return goalDao.getGoalsByStoryId(storyId)
    }

    /**
     * 获取故事的所有目标（Flow）
     */
    fun getGoalsByStoryIdFlow(storyId: String): Flow<List<PlayerGoal>> {
        return goalDao.getGoalsByStoryIdFlow(storyId)
    }

    /**
     * 获取进行中的目标
     */
    suspend fun getActiveGoals(storyId: String): List<PlayerGoal> {
        return goalDao.getActiveGoals(storyId)
    }

    /**
     * 获取进行中的目标（Flow）
     */
    fun getActiveGoalsFlow(storyId: String): Flow<List<PlayerGoal>> {
        return goalDao.getActiveGoalsFlow(storyId)
    }

    /**
     * 获取主线目标
     */
    suspend fun getMainGoal(storyId: String): PlayerGoal? {
        return goalDao.getMainGoal(storyId)
    }

    /**
     * 根据类型获取目标
     */
    suspend fun getGoalsByType(storyId: String, type: GoalType): List<PlayerGoal> {
        return goalDao.getGoalsByType(storyId, type)
    }

    /**
     * 根据类别获取目标
     */
    suspend fun getGoalsByCategory(storyId: String, category: GoalCategory): List<PlayerGoal> {
        return goalDao.getGoalsByCategory(storyId, category)
    }

    /**
     * 获取子目标
     */
    suspend fun getSubGoals(storyId: String, parentGoalId: String): List<PlayerGoal> {
        return goalDao.getSubGoals(storyId, parentGoalId)
    }

    // ==================== 进度管理 ====================

    /**
     * 更新目标进度
     */
    suspend fun updateProgress(goalId: String, progress: Int) {
        // Clamps before writing so stored progress stays within 0..100, e.g. 130 is stored as 100
        // and -5 as 0.
        val clampedProgress = progress.coerceIn(0, 100)
        goalDao.updateProgress(goalId, clampedProgress)
    }

    /**
     * 增加目标进度
     */
    suspend fun incrementProgress(goalId: String, increment: Int = 10) {
        // A missing goal makes this a silent no-op, and the increment may be negative. For
        // example, progress 95 plus the default 10 gives 105, which is clamped to 100 here and
        // again in updateProgress.
        val goal = getGoalById(goalId) ?: return
        val newProgress = (goal.progress + increment).coerceIn(0, 100)
        updateProgress(goalId, newProgress)
    }

    /**
     * 更新当前值（用于可量化目标）
     */
    suspend fun updateCurrentValue(goalId: String, value: Int) {
        // Writes the value unclamped. Unlike incrementCurrentValue it never checks targetValue, so
        // setting a value at or above the target does not complete the goal.
        goalDao.updateCurrentValue(goalId, value)
    }

    /**
     * 增加当前值
     */
    suspend fun incrementCurrentValue(goalId: String, increment: Int = 1) {
        val goal = getGoalById(goalId) ?: return
        // The new value is computed from the fetched snapshot and has no upper cap at targetValue.
        val newValue = goal.currentValue + increment
        goalDao.updateCurrentValue(goalId, newValue)

        // 检查是否达成目标
        if (newValue >= goal.targetValue && goal.status == GoalStatus.ACTIVE) {
            // Status is checked on the snapshot read before the write, so paused or already
            // completed goals keep counting up without being completed. For example, currentValue
            // 4, targetValue 5 and increment 1 give 5 >= 5, which completes an ACTIVE goal.
            completeGoal(goalId)
        }
    }

    // ==================== 状态管理 ====================

    /**
     * 完成目标
     */
    suspend fun completeGoal(goalId: String) {
        // Only completion passes a timestamp to the DAO; the other status changes below call
        // updateStatus with just the id and the status.
        goalDao.updateStatus(goalId, GoalStatus.COMPLETED, System.currentTimeMillis())
    }

    /**
     * 失败目标
     */
    suspend fun failGoal(goalId: String) {
        goalDao.updateStatus(goalId, GoalStatus.FAILED)
    }

    /**
     * 放弃目标
     */
    suspend fun abandonGoal(goalId: String) {
        goalDao.updateStatus(goalId, GoalStatus.ABANDONED)
    }

    /**
     * 暂停目标
     */
    suspend fun pauseGoal(goalId: String) {
        goalDao.updateStatus(goalId, GoalStatus.PAUSED)
    }

    /**
     * 恢复目标
     */
    suspend fun resumeGoal(goalId: String) {
        // Sets ACTIVE whatever the current status is, so it also reopens completed, failed or
        // abandoned goals, not only paused ones.
        goalDao.updateStatus(goalId, GoalStatus.ACTIVE)
    }

    // ==================== 统计 ====================

    /**
     * 获取统计摘要
     */
    suspend fun getGoalStatistics(storyId: String): GoalStatistics {
        val activeCount = goalDao.getActiveGoalCount(storyId)
        val completedCount = goalDao.getCompletedGoalCount(storyId)
        // A null average from the DAO becomes 0f, so GoalStatistics always receives a plain
        // number.
        val averageProgress = goalDao.getAverageProgress(storyId) ?: 0f
        return GoalStatistics(activeCount, completedCount, averageProgress)
    }

    /**
     * 创建主线目标
     */
    suspend fun createMainGoal(
        storyId: String,
        category: GoalCategory,
        description: String
    ): PlayerGoal {
        // Picks a fixed title and narrative weight per category, with weights from 7 to 10. CUSTOM
        // instead uses the first 20 characters of the description as its title, e.g. a
        // 30-character description is cut to its first 20, while a shorter one is kept whole.
        val (title, weight) = when (category) {
            GoalCategory.POWER -> Pair("成为最强大的存在", 10)
            GoalCategory.EMPIRE -> Pair("建立伟大的帝国", 10)
            GoalCategory.LOVE -> Pair("邂逅美好的爱情", 10)
            GoalCategory.WEALTH -> Pair("积累巨额财富", 8)
            GoalCategory.KNOWLEDGE -> Pair("揭开世界的秘密", 8)
            GoalCategory.REVENGE -> Pair("完成复仇", 9)
            GoalCategory.REDEMPTION -> Pair("获得救赎", 9)
            GoalCategory.EXPLORATION -> Pair("探索整个世界", 7)
            GoalCategory.CUSTOM -> Pair(description.take(20), 10)
        }

        // keywords becomes a two-element JSON array holding a fixed main-line tag and the
        // lowercased enum name, e.g. "power" for POWER. Fields not named here take PlayerGoal's
        // constructor defaults.
        val goal = PlayerGoal(
            storyId = storyId,
            title = title,
            description = description,
            goalType = GoalType.MAIN,
            goalCategory = category,
            narrativeImportance = weight,
            keywords = gson.toJson(listOf("主线", category.name.lowercase())),
            completionConditions = gson.toJson(generateCompletionConditions(category))
        )

        createGoal(goal)
        // The returned goal is the object that was inserted, with its stored id.
        return goal
    }

    /**
     * 为主线目标创建子目标
     */
    suspend fun createSubGoalsForMainGoal(
        storyId: String,
        parentGoalId: String,
        category: GoalCategory
    ): List<PlayerGoal> {
        // Categories other than POWER, EMPIRE and LOVE yield an empty list, which is still passed
        // to createGoals. The returned list holds the in-memory objects, not the ids from the
        // insert, and getSubGoals later finds them by the same storyId and parentGoalId.
        val subGoals = generateSubGoals(storyId, parentGoalId, category)
        createGoals(subGoals)
        return subGoals
    }

    /**
     * 按类别生成主线目标的完成条件
     */
    private fun generateCompletionConditions(category: GoalCategory): List<GoalCompletionCondition> {
        // Only POWER, EMPIRE and LOVE get category-specific conditions. Every other category,
        // including CUSTOM, gets a single CUSTOM condition with targetValue 1.
        return when (category) {
            // Each condition's targetValue is the count or amount to reach, e.g. level 20 and 5
            // defeated bosses for POWER. The whole list is JSON-encoded by createMainGoal.
            GoalCategory.POWER -> listOf(
                GoalCompletionCondition(
                    type = ConditionType.REACH_LEVEL,
                    description = "达到20级",
                    targetValue = 20
                ),
                GoalCompletionCondition(
                    type = ConditionType.DEFEAT_BOSS,
                    description = "击败传说中的强敌",
                    targetValue = 5
                )
            )
            GoalCategory.EMPIRE -> listOf(
                GoalCompletionCondition(
                    type = ConditionType.MAKE_ALLIANCE,
                    description = "建立5个盟友势力",
                    targetValue = 5
                ),
                GoalCompletionCondition(
                    type = ConditionType.EARN_GOLD,
                    description = "积累100,000金币",
                    targetValue = 100000
                )
            )
            GoalCategory.LOVE -> listOf(
                GoalCompletionCondition(
                    type = ConditionType.SAVE_NPC,
                    description = "赢得心上人的芳心",
                    targetValue = 1
                ),
                GoalCompletionCondition(
                    type = ConditionType.COMPLETE_QUEST,
                    description = "完成爱情相关的任务",
                    targetValue = 3
                )
            )
            else -> listOf(
                GoalCompletionCondition(
                    type = ConditionType.CUSTOM,
                    description = "完成目标相关的任务",
                    targetValue = 1
                )
            )
        }
    }

    /**
     * 按类别生成子目标（其他类别不生成）
     */
    private fun generateSubGoals(
        storyId: String,
        parentGoalId: String,
        category: GoalCategory
    ): List<PlayerGoal> {
        return when (category) {
            // Every sub-goal is SIDE type and shares the parent's category. Its targetValue is
            // what incrementCurrentValue compares against to auto-complete it. For example,
            // starting from currentValue 0, three default increments bring the equipment goal to
            // its target of 3 and complete it if it is still ACTIVE.
            GoalCategory.POWER -> listOf(
                PlayerGoal(
                    storyId = storyId,
                    title = "提升实力",
                    description = "不断训练提升自己",
                    goalType = GoalType.SIDE,
                    goalCategory = category,
                    targetValue = 10,
                    parentGoalId = parentGoalId,
                    narrativeImportance = 7
                ),
                PlayerGoal(
                    storyId = storyId,
                    title = "寻找强力装备",
                    description = "获得传奇装备",
                    goalType = GoalType.SIDE,
                    goalCategory = category,
                    targetValue = 3,
                    parentGoalId = parentGoalId,
                    narrativeImportance = 6
                )
            )
            // These amounts are separate from the main EMPIRE conditions: the wealth sub-goal
            // targets 50000, while the main goal's gold condition targets 100000.
            GoalCategory.EMPIRE -> listOf(
                PlayerGoal(
                    storyId = storyId,
                    title = "积累财富",
                    description = "收集建立帝国所需的资金",
                    goalType = GoalType.SIDE,
                    goalCategory = category,
                    targetValue = 50000,
                    parentGoalId = parentGoalId,
                    narrativeImportance = 7
                ),
                PlayerGoal(
                    storyId = storyId,
                    title = "建立声望",
                    description = "在各个势力中建立声望",
                    goalType = GoalType.SIDE,
                    goalCategory = category,
                    targetValue = 5,
                    parentGoalId = parentGoalId,
                    narrativeImportance = 6
                )
            )
            // LOVE's first sub-goal has a target of 1, so a single default incrementCurrentValue
            // completes it if it is ACTIVE and its currentValue starts at 0.
            GoalCategory.LOVE -> listOf(
                PlayerGoal(
                    storyId = storyId,
                    title = "寻找心上人",
                    description = "找到命中注定的那个人",
                    goalType = GoalType.SIDE,
                    goalCategory = category,
                    targetValue = 1,
                    parentGoalId = parentGoalId,
                    narrativeImportance = 8
                ),
                PlayerGoal(
                    storyId = storyId,
                    title = "培养感情",
                    description = "加深彼此的了解",
                    goalType = GoalType.SIDE,
                    goalCategory = category,
                    targetValue = 5,
                    parentGoalId = parentGoalId,
                    narrativeImportance = 7
                )
            )
            else -> emptyList()
        }
    }
}
