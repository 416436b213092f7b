/*
 * Room DAO for player goals, each scoped by storyId, where a goal with a null parentGoalId is top
 * level and the others hang under a parent by parentGoalId. Writes are either whole-entity insert,
 * update and delete, or narrow UPDATE statements that change one column and stamp updatedAt. Reads
 * are one-shot suspend lists or single rows, plus Flow variants that Room re-runs whenever the
 * table changes; most list queries put the newest createdAt first.
 */
package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galderen.ai.data.local.entity.GoalCategory
import com.galderen.ai.data.local.entity.GoalStatus
import com.galderen.ai.data.local.entity.GoalType
import com.galderen.ai.data.local.entity.PlayerGoal
import kotlinx.coroutines.flow.Flow

/**
 * 目标数据访问对象
 */
@Dao
interface PlayerGoalDao {

    /**
     * REPLACE removes any row whose key conflicts and then inserts the new one; the returned Long
     * is the SQLite rowid of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGoal(goal: PlayerGoal): Long

    /**
     * Returns one rowid per goal, in the same order as the input list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGoals(goals: List<PlayerGoal>): List<Long>

    /**
     * Matches the stored row by the entity's primary key; if no such row exists, nothing is
     * written.
     */
    @Update
    suspend fun updateGoal(goal: PlayerGoal)

    @Delete
    suspend fun deleteGoal(goal: PlayerGoal)

    @Query("DELETE FROM player_goals WHERE id = :goalId")
    suspend fun deleteGoalById(goalId: String)

    /**
     * Removes every goal of the story, top-level goals and sub-goals alike, because all of them
     * carry the same storyId.
     */
    @Query("DELETE FROM player_goals WHERE storyId = :storyId")
    suspend fun deleteGoalsByStoryId(storyId: String)

    @Query("SELECT * FROM player_goals WHERE id = :goalId")
    suspend fun getGoalById(goalId: String): PlayerGoal?

    @Query("SELECT * FROM player_goals WHERE storyId = :storyId ORDER BY createdAt DESC")
    suspend fun getGoalsByStoryId(storyId: String): List<PlayerGoal>

    /**
     * Emits again on every change to the player_goals table, including changes to other stories.
     */
    @Query("SELECT * FROM player_goals WHERE storyId = :storyId ORDER BY createdAt DESC")
    fun getGoalsByStoryIdFlow(storyId: String): Flow<List<PlayerGoal>>

    /**
     * Several top-level goals can match, and Room returns only the first row, so with createdAt
     * DESC the newest one wins; the result is null when the story has no goal with a null
     * parentGoalId.
     */
    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND parentGoalId IS NULL ORDER BY createdAt DESC")
    suspend fun getMainGoal(storyId: String): PlayerGoal?

    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND parentGoalId = :parentGoalId")
    suspend fun getSubGoals(storyId: String, parentGoalId: String): List<PlayerGoal>

    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND status = :status ORDER BY createdAt DESC")
    suspend fun getGoalsByStatus(storyId: String, status: GoalStatus): List<PlayerGoal>

    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND status = 'ACTIVE' ORDER BY createdAt DESC")
    suspend fun getActiveGoals(storyId: String): List<PlayerGoal>

    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND status = 'ACTIVE' ORDER BY createdAt DESC")
    fun getActiveGoalsFlow(storyId: String): Flow<List<PlayerGoal>>

    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND goalCategory = :category ORDER BY createdAt DESC")
    suspend fun getGoalsByCategory(storyId: String, category: GoalCategory): List<PlayerGoal>

    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND goalType = :goalType ORDER BY createdAt DESC")
    suspend fun getGoalsByType(storyId: String, goalType: GoalType): List<PlayerGoal>

    /**
     * The progress is stored as given, with no clamp to any range. An unknown goalId updates zero
     * rows without an error, and the default timestamp is taken anew at each call.
     */
    @Query("UPDATE player_goals SET progress = :progress, updatedAt = :timestamp WHERE id = :goalId")
    suspend fun updateProgress(goalId: String, progress: Int, timestamp: Long = System.currentTimeMillis())

    @Query("UPDATE player_goals SET currentValue = :value, updatedAt = :timestamp WHERE id = :goalId")
    suspend fun updateCurrentValue(goalId: String, value: Int, timestamp: Long = System.currentTimeMillis())

    @Query("UPDATE player_goals SET status = :status, updatedAt = :timestamp WHERE id = :goalId")
    suspend fun updateStatus(goalId: String, status: GoalStatus, timestamp: Long = System.currentTimeMillis())

    /**
     * SQLite LIKE ignores ASCII case, so the keyword "key" matches the title "Find the Key". A
     * null description only fails its half of the OR, and a % or _ in the keyword acts as a
     * wildcard.
     */
    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND (title LIKE '%' || :keyword || '%' OR description LIKE '%' || :keyword || '%')")
    suspend fun searchGoalsByKeyword(storyId: String, keyword: String): List<PlayerGoal>

    @Query("SELECT * FROM player_goals WHERE storyId = :storyId AND title LIKE '%' || :keyword || '%'")
    suspend fun searchGoalsByTitle(storyId: String, keyword: String): List<PlayerGoal>

    @Query("SELECT COUNT(*) FROM player_goals WHERE storyId = :storyId AND status = 'COMPLETED'")
    suspend fun getCompletedGoalCount(storyId: String): Int

    @Query("SELECT COUNT(*) FROM player_goals WHERE storyId = :storyId AND status = 'ACTIVE'")
    suspend fun getActiveGoalCount(storyId: String): Int

    /**
     * AVG gives NULL, and so null, when the story has no ACTIVE or COMPLETED goal. Two goals at 40
     * and 100 give 70.0, and goals in any other status are left out.
     */
    @Query("SELECT AVG(progress) FROM player_goals WHERE storyId = :storyId AND status IN ('ACTIVE', 'COMPLETED')")
    suspend fun getAverageProgress(storyId: String): Float?
}
