package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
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
     * Newest story first; re-emits on every table change.
     */
    @Query("SELECT * FROM dnd_stories WHERE userId = :userId ORDER BY createdAt DESC")
    fun getStoriesByUserId(userId: String): Flow<List<DndStory>>
    
    /**
     * Includes inactive stories, newest first.
     */
    @Query("SELECT * FROM dnd_stories WHERE dollId = :dollId ORDER BY createdAt DESC")
    fun getStoriesByDollId(dollId: String): Flow<List<DndStory>>
    
    /**
     * Returns null when the id does not exist.
     */
    @Query("SELECT * FROM dnd_stories WHERE storyId = :storyId")
    suspend fun getStoryById(storyId: String): DndStory?
    
    @Query("SELECT * FROM dnd_stories WHERE dollId = :dollId AND isActive = 1 ORDER BY lastActiveAt DESC LIMIT 1")
    suspend fun getActiveStoryByDollId(dollId: String): DndStory?
    
    @Query("SELECT * FROM dnd_stories WHERE dollId = :dollId AND isActive = 1 ORDER BY lastActiveAt DESC")
    fun getActiveStoriesByDollId(dollId: String): Flow<List<DndStory>>
    
    /**
     * 获取最近激活的故事
     */
    @Query("SELECT * FROM dnd_stories WHERE dollId = :dollId ORDER BY lastActiveAt DESC LIMIT 1")
    suspend fun getLatestActiveStory(dollId: String): DndStory?
    
    @Insert
    suspend fun insertStory(story: DndStory)
    
    /**
     * Matches by primary key; a missing story is left unchanged without error.
     */
    @Update
    suspend fun updateStory(story: DndStory)
    
    /**
     * Also bumps lastActiveAt, so a just-deactivated story still tops getLatestActiveStory, which
     * ignores isActive.
     */
    @Query("UPDATE dnd_stories SET isActive = 0, lastActiveAt = :timestamp WHERE storyId = :storyId")
    suspend fun deactivateStory(storyId: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * Sets isActive only on this story; other stories of the same doll stay active unless
     * deactivated.
     */
    @Query("UPDATE dnd_stories SET isActive = 1, lastActiveAt = :timestamp WHERE storyId = :storyId")
    suspend fun activateStory(storyId: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * Deletes only the story row; its characters, logs and events need their own deletes.
     */
    @Query("DELETE FROM dnd_stories WHERE storyId = :storyId")
    suspend fun deleteStory(storyId: String)
    
    /**
     * 获取故事总数
     */
    @Query("SELECT COUNT(*) FROM dnd_stories WHERE dollId = :dollId")
    suspend fun getStoryCountByDollId(dollId: String): Int
    
    /**
     * Counts by user, across all dolls.
     */
    @Query("SELECT COUNT(*) FROM dnd_stories WHERE userId = :userId")
    suspend fun getStoryCountByUserId(userId: String): Int
    
    /**
     * 更新游戏时间
     */
    @Query("UPDATE dnd_stories SET gameTime = :gameTime, currentGameDisplayTime = :displayTime, updatedAt = :timestamp WHERE storyId = :storyId")
    suspend fun updateGameTime(storyId: String, gameTime: Long, displayTime: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新故事状态机状态
     */
    @Query("UPDATE dnd_stories SET storyState = :state, updatedAt = :timestamp WHERE storyId = :storyId")
    suspend fun updateStoryState(storyId: String, state: String, timestamp: Long = System.currentTimeMillis())
}
