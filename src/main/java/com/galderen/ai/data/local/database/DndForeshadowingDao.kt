package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.galderen.ai.data.local.entity.DndForeshadowing

import kotlinx.coroutines.flow.Flow

/**
 * 剧本杀(DnD)伏笔数据访问对象
 */
@Dao
interface DndForeshadowingDao {
    
    /**
     * Newest first; the Flow emits again on every table change.
     */
    @Query("SELECT * FROM dnd_foreshadowings WHERE storyId = :storyId ORDER BY createdAt DESC")
    fun getForeshadowingsByStory(storyId: String): Flow<List<DndForeshadowing>>
    
    /**
     * Returns null when the id does not exist.
     */
    @Query("SELECT * FROM dnd_foreshadowings WHERE id = :id")
    suspend fun getForeshadowingById(id: String): DndForeshadowing?
    
    @Query("SELECT * FROM dnd_foreshadowings WHERE storyId = :storyId AND status = :status ORDER BY urgencyLevel DESC, createdAt ASC")
    suspend fun getForeshadowingsByStatus(storyId: String, status: String): List<DndForeshadowing>
    
    /**
     * 获取活跃伏笔（pending和seeded状态）
     */
    @Query("SELECT * FROM dnd_foreshadowings WHERE storyId = :storyId AND status IN ('pending', 'seeded') ORDER BY urgencyLevel DESC, createdAt ASC LIMIT :limit")
    suspend fun getActiveForeshadowings(storyId: String, limit: Int = 10): List<DndForeshadowing>
    
    /**
     * 获取活跃伏笔数量
     */
    @Query("SELECT COUNT(*) FROM dnd_foreshadowings WHERE storyId = :storyId AND status IN ('pending', 'seeded')")
    suspend fun getActiveForeshadowingCount(storyId: String): Int
    
    /**
     * Aborts and throws on a key conflict rather than replacing the existing foreshadowing.
     */
    @Insert
    suspend fun insertForeshadowing(foreshadowing: DndForeshadowing)
    
    /**
     * Inserted in one transaction; a single conflict rejects the whole list.
     */
    @Insert
    suspend fun insertForeshadowings(foreshadowings: List<DndForeshadowing>)
    
    /**
     * Matches by primary key; a missing row is silently left alone.
     */
    @Update
    suspend fun updateForeshadowing(foreshadowing: DndForeshadowing)
    
    /**
     * 标记伏笔已回收
     */
    @Query("UPDATE dnd_foreshadowings SET linkedEntityRecalled = 1, recalledAt = :time, recalledScene = :scene, payoffDescription = :payoff, status = 'recalled' WHERE id = :id AND status IN ('pending', 'seeded')")
    suspend fun markAsRecalled(id: String, payoff: String, scene: String, time: Long)
    
    /**
     * An unknown id deletes nothing.
     */
    @Query("DELETE FROM dnd_foreshadowings WHERE id = :id")
    suspend fun deleteForeshadowing(id: String)
    
    /**
     * Removes every foreshadowing of the story, whatever its status.
     */
    @Query("DELETE FROM dnd_foreshadowings WHERE storyId = :storyId")
    suspend fun deleteForeshadowingsByStory(storyId: String)
    
    /**
     * 搜索伏笔内容
     */
    @Query("SELECT * FROM dnd_foreshadowings WHERE storyId = :storyId AND (description LIKE '%' || :keyword || '%' OR triggerCondition LIKE '%' || :keyword || '%') ORDER BY createdAt DESC")
    suspend fun searchForeshadowings(storyId: String, keyword: String): List<DndForeshadowing>
    
    /**
     * 获取伏笔总数
     */
    @Query("SELECT COUNT(*) FROM dnd_foreshadowings WHERE storyId = :storyId")
    suspend fun getForeshadowingCount(storyId: String): Int
    
    /**
     * 获取已回收的伏笔数量
     */
    @Query("SELECT COUNT(*) FROM dnd_foreshadowings WHERE storyId = :storyId AND status = 'recalled'")
    suspend fun getRecalledForeshadowingCount(storyId: String): Int
    
    /**
     * 放弃伏笔
     */
    @Query("UPDATE dnd_foreshadowings SET status = 'abandoned' WHERE id = :id")
    suspend fun markAsAbandoned(id: String)
    
    /**
     * 更新伏笔紧急度
     */
    @Query("UPDATE dnd_foreshadowings SET urgencyLevel = :urgency WHERE id = :id")
    suspend fun updateUrgency(id: String, urgency: Int)
}
