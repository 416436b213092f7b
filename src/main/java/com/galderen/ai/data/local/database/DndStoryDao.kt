/*
 * Room DAO for dnd_stories, which are read per user or per doll. isActive is stored as 1 or 0, and
 * nothing here keeps a doll to a single active story. getActiveStoryByDollId takes any active row,
 * while getLatestActiveStory takes the most recently updated one. activateStory, deactivateStory
 * and the field updates all bump updatedAt, which reorders the lists sorted by it.
 */
package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galderen.ai.data.local.entity.DndStory

import kotlinx.coroutines.flow.Flow

/**
 * 剧本杀(DnD)故事数据访问对象
 */
@Dao
interface DndStoryDao {
    
    /**
     * Most recently updated story first; re-emits on every table change.
     */
    @Query("SELECT * FROM dnd_stories WHERE userId = :userId ORDER BY updatedAt DESC")
    fun getStoriesByUserId(userId: String): Flow<List<DndStory>>
    
    /**
     * Includes inactive stories, most recently updated first.
     */
    @Query("SELECT * FROM dnd_stories WHERE dollId = :dollId ORDER BY updatedAt DESC")
    fun getStoriesByDollId(dollId: String): Flow<List<DndStory>>
    
    /**
     * Returns null when no story has this id.
     */
    @Query("SELECT * FROM dnd_stories WHERE id = :storyId")
    suspend fun getStoryById(storyId: String): DndStory?
    
    @Query("SELECT * FROM dnd_stories WHERE dollId = :dollId AND isActive = 1 LIMIT 1")
    suspend fun getActiveStoryByDollId(dollId: String): DndStory?
    
    @Query("SELECT * FROM dnd_stories WHERE dollId = :dollId AND isActive = 1")
    fun getActiveStoriesByDollId(dollId: String): Flow<List<DndStory>>
    
    /**
     * 获取最近激活的故事
     */
    @Query("SELECT * FROM dnd_stories WHERE dollId = :dollId AND isActive = 1 ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getLatestActiveStory(dollId: String): DndStory?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStory(story: DndStory)
    
    @Update
    suspend fun updateStory(story: DndStory)
    
    /**
     * Also bumps updatedAt; getLatestActiveStory only looks at active stories, so this one drops
     * out of it.
     */
    @Query("UPDATE dnd_stories SET isActive = 0, updatedAt = :timestamp WHERE id = :storyId")
    suspend fun deactivateStory(storyId: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * Leaves the doll's other stories untouched, so several can be active at once. Because the
     * bumped updatedAt makes this story the newest, getLatestActiveStory then returns it.
     */
    @Query("UPDATE dnd_stories SET isActive = 1, updatedAt = :timestamp WHERE id = :storyId")
    suspend fun activateStory(storyId: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * Touches only dnd_stories; the other DnD DAOs each have their own delete-by-story query for
     * their tables.
     */
    @Query("DELETE FROM dnd_stories WHERE id = :storyId")
    suspend fun deleteStory(storyId: String)
    
    /**
     * 获取故事总数
     */
    @Query("SELECT COUNT(*) FROM dnd_stories WHERE dollId = :dollId")
    suspend fun getStoryCountByDollId(dollId: String): Int
    
    /**
     * Counts active and inactive stories alike.
     */
    @Query("SELECT COUNT(*) FROM dnd_stories WHERE userId = :userId")
    suspend fun getStoryCountByUserId(userId: String): Int
    
    /**
     * 更新游戏时间
     */
    @Query("UPDATE dnd_stories SET gameTimeSeconds = :gameTime, displayTime = :displayTime, updatedAt = :timestamp WHERE id = :storyId")
    suspend fun updateGameTime(storyId: String, gameTime: Long, displayTime: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新故事状态机状态
     */
    @Query("UPDATE dnd_stories SET storyState = :state, updatedAt = :timestamp WHERE id = :storyId")
    suspend fun updateStoryState(storyId: String, state: String, timestamp: Long = System.currentTimeMillis())
}
