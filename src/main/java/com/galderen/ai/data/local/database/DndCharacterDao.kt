/*
 * Room DAO for the dnd_characters table, where every query except the by-id ones is scoped by
 * storyId. Reads come either as one-shot suspend calls or as Flows that re-emit whenever the table
 * changes. characterType is matched against the literals 'player' and 'npc', so rows with any
 * other value show up only in the untyped queries. getPlayerCharacter and getCharacterByName use
 * LIMIT 1 with no ordering, so when several rows match, any one of them may come back. The
 * single-field updates stamp updatedAt with the caller's timestamp, which defaults to the current
 * wall clock. Whole-entity inserts and updates write updatedAt only as the entity carries it.
 */
package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galderen.ai.data.local.entity.DndCharacter

import kotlinx.coroutines.flow.Flow

/**
 * 剧本杀(DnD)角色数据访问对象
 */
@Dao
interface DndCharacterDao {
    
    /**
     * Every character of the story, in no set order. The Flow emits again whenever the table
     * changes.
     */
    @Query("SELECT * FROM dnd_characters WHERE storyId = :storyId")
    fun getCharactersByStoryId(storyId: String): Flow<List<DndCharacter>>
    
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM dnd_characters WHERE id = :characterId")
    suspend fun getCharacterById(characterId: String): DndCharacter?
    
    @Query("SELECT * FROM dnd_characters WHERE storyId = :storyId AND name = :name LIMIT 1")
    suspend fun getCharacterByName(storyId: String, name: String): DndCharacter?
    
    @Query("SELECT * FROM dnd_characters WHERE storyId = :storyId AND characterType = 'player' LIMIT 1")
    suspend fun getPlayerCharacter(storyId: String): DndCharacter?
    
    @Query("SELECT * FROM dnd_characters WHERE storyId = :storyId AND characterType = 'npc'")
    fun getNPCsByStoryId(storyId: String): Flow<List<DndCharacter>>
    
    /**
     * REPLACE deletes the conflicting row and inserts this one, so the stored character is
     * overwritten as a whole and not merged field by field.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCharacter(character: DndCharacter)
    
    /**
     * Room inserts the list in one transaction; a row whose id already exists replaces the stored
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCharacters(characters: List<DndCharacter>)
    
    @Update
    suspend fun updateCharacter(character: DndCharacter)
    
    /**
     * Deleting an id that is not stored changes nothing.
     */
    @Query("DELETE FROM dnd_characters WHERE id = :characterId")
    suspend fun deleteCharacter(characterId: String)
    
    /**
     * Removes all of the story's characters, players and NPCs alike. Only dnd_characters is
     * touched, so the story row stays.
     */
    @Query("DELETE FROM dnd_characters WHERE storyId = :storyId")
    suspend fun deleteCharactersByStoryId(storyId: String)
    
    /**
     * 更新角色位置
     */
    @Query("UPDATE dnd_characters SET currentLocation = :location, updatedAt = :timestamp WHERE id = :characterId")
    suspend fun updateLocation(characterId: String, location: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新角色等级
     */
    @Query("UPDATE dnd_characters SET level = :level, updatedAt = :timestamp WHERE id = :characterId")
    suspend fun updateLevel(characterId: String, level: Int, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新角色背包
     */
    @Query("UPDATE dnd_characters SET inventoryJson = :inventory, updatedAt = :timestamp WHERE id = :characterId")
    suspend fun updateInventory(characterId: String, inventory: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 获取同一位置的所有角色
     */
    @Query("SELECT * FROM dnd_characters WHERE storyId = :storyId AND currentLocation = :location")
    suspend fun getCharactersAtLocation(storyId: String, location: String): List<DndCharacter>
    
    /**
     * 获取NPC数量
     */
    @Query("SELECT COUNT(*) FROM dnd_characters WHERE storyId = :storyId AND characterType = 'npc'")
    suspend fun getNPCCountByStory(storyId: String): Int
    
    /**
     * 获取角色总数
     */
    @Query("SELECT COUNT(*) FROM dnd_characters WHERE storyId = :storyId")
    suspend fun getCharacterCountByStory(storyId: String): Int
    
    /**
     * 更新施法系统数据（JSON格式）
     */
    @Query("UPDATE dnd_characters SET spellcastingJson = :spellData, updatedAt = :timestamp WHERE id = :characterId")
    suspend fun updateSpellcasting(characterId: String, spellData: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新装备数据（JSON格式）
     */
    @Query("UPDATE dnd_characters SET equipmentJson = :equipment, updatedAt = :timestamp WHERE id = :characterId")
    suspend fun updateEquipment(characterId: String, equipment: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新HP
     */
    @Query("UPDATE dnd_characters SET currentHp = :hp, updatedAt = :timestamp WHERE id = :characterId")
    suspend fun updateHP(characterId: String, hp: Int, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新角色状态
     */
    @Query("UPDATE dnd_characters SET status = :status, updatedAt = :timestamp WHERE id = :characterId")
    suspend fun updateStatus(characterId: String, status: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * 更新NPC记忆（JSON格式）
     */
    @Query("UPDATE dnd_characters SET memoryOfPlayer = :memory, updatedAt = :timestamp WHERE id = :characterId")
    suspend fun updateNPCMemory(characterId: String, memory: String, timestamp: Long = System.currentTimeMillis())
}
