/*
 * Room DAO for the dnd_foreshadowing table, scoped by storyId. status moves between the literals
 * 'planted', 'recalled' and 'abandoned'; only 'planted' rows count as active. Most reads list
 * higher urgency first, and updateUrgency changes that order. markAsRecalled fills in the payoff
 * fields together with the status, while markAsAbandoned changes the status alone. In
 * searchForeshadowings, % and _ in the keyword act as LIKE wildcards.
 */
package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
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
     * Most urgent first; the Flow emits again on every table change.
     */
    @Query("SELECT * FROM dnd_foreshadowing WHERE storyId = :storyId ORDER BY urgency DESC")
    fun getForeshadowingsByStory(storyId: String): Flow<List<DndForeshadowing>>
    
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM dnd_foreshadowing WHERE id = :id")
    suspend fun getForeshadowingById(id: String): DndForeshadowing?
    
    @Query("SELECT * FROM dnd_foreshadowing WHERE storyId = :storyId AND status = :status ORDER BY urgency DESC")
    suspend fun getForeshadowingsByStatus(storyId: String, status: String): List<DndForeshadowing>
    
    /**
     * 获取活跃伏笔（planted状态）
     */
    @Query("SELECT * FROM dnd_foreshadowing WHERE storyId = :storyId AND status = 'planted' ORDER BY urgency DESC LIMIT :limit")
    suspend fun getActiveForeshadowings(storyId: String, limit: Int = 10): List<DndForeshadowing>
    
    /**
     * 获取活跃伏笔数量
     */
    @Query("SELECT COUNT(*) FROM dnd_foreshadowing WHERE storyId = :storyId AND status = 'planted'")
    suspend fun getActiveForeshadowingCount(storyId: String): Int
    
    /**
     * Replaces the stored foreshadowing when the id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertForeshadowing(foreshadowing: DndForeshadowing)
    
    /**
     * Inserted in one transaction; rows whose id already exists replace the stored ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertForeshadowings(foreshadowings: List<DndForeshadowing>)
    
    @Update
    suspend fun updateForeshadowing(foreshadowing: DndForeshadowing)
    
    /**
     * 标记伏笔已回收
     */
    @Query("UPDATE dnd_foreshadowing SET status = 'recalled', actualPayoff = :payoff, payoffScene = :scene, payoffTime = :time WHERE id = :id")
    suspend fun markAsRecalled(id: String, payoff: String, scene: String, time: Long)
    
    /**
     * Removes the row for good, unlike markAsAbandoned, which keeps the row and only changes its
     * status.
     */
    @Query("DELETE FROM dnd_foreshadowing WHERE id = :id")
    suspend fun deleteForeshadowing(id: String)
    
    /**
     * Removes all of the story's foreshadowing, whatever its status.
     */
    @Query("DELETE FROM dnd_foreshadowing WHERE storyId = :storyId")
    suspend fun deleteForeshadowingsByStory(storyId: String)
    
    /**
     * 搜索伏笔内容
     */
    @Query("SELECT * FROM dnd_foreshadowing WHERE storyId = :storyId AND description LIKE '%' || :keyword || '%'")
    suspend fun searchForeshadowings(storyId: String, keyword: String): List<DndForeshadowing>
    
    /**
     * 获取伏笔总数
     */
    @Query("SELECT COUNT(*) FROM dnd_foreshadowing WHERE storyId = :storyId")
    suspend fun getForeshadowingCount(storyId: String): Int
    
    /**
     * 获取已回收的伏笔数量
     */
    @Query("SELECT COUNT(*) FROM dnd_foreshadowing WHERE storyId = :storyId AND status = 'recalled'")
    suspend fun getRecalledForeshadowingCount(storyId: String): Int
    
    /**
     * 放弃伏笔
     */
    @Query("UPDATE dnd_foreshadowing SET status = 'abandoned' WHERE id = :id")
    suspend fun markAsAbandoned(id: String)
    
    /**
     * 更新伏笔紧急度
     */
    @Query("UPDATE dnd_foreshadowing SET urgency = :urgency WHERE id = :id")
    suspend fun updateUrgency(id: String, urgency: Int)
}
