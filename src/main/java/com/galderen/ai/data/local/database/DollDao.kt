/*
 * Room DAO for the dolls table, with each read offered both as a Flow that re-emits on table
 * changes and as a one-shot suspend call.
 */
package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galderen.ai.data.local.entity.Doll

import kotlinx.coroutines.flow.Flow

/**
 * Doll data access; list reads put the most recently updated doll first.
 */
@Dao
interface DollDao {
    
    /**
     * Most recently updated first, every row.
     */
    @Query("SELECT * FROM dolls ORDER BY updatedAt DESC")
    fun getAllDolls(): Flow<List<Doll>>
    
    /**
     * One-shot snapshot in the same order as getAllDolls.
     */
    @Query("SELECT * FROM dolls ORDER BY updatedAt DESC")
    suspend fun getAllDollsSync(): List<Doll>
    
    /**
     * Emits null while no doll has this id, and emits again on every change to the table.
     */
    @Query("SELECT * FROM dolls WHERE id = :id")
    fun getDollById(id: String): Flow<Doll?>
    
    /**
     * Returns null when no doll has this id.
     */
    @Query("SELECT * FROM dolls WHERE id = :id")
    suspend fun getDollByIdSync(id: String): Doll?
    
    @Query("SELECT COUNT(*) FROM dolls")
    fun getDollCount(): Flow<Int>
    
    /**
     * One-shot count of all rows.
     */
    @Query("SELECT COUNT(*) FROM dolls")
    suspend fun getDollCountSync(): Int
    
    /**
     * Overwrites the whole stored doll when the id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDoll(doll: Doll)
    
    @Update
    suspend fun updateDoll(doll: Doll)
    
    /**
     * Writes the three intimacy fields together and leaves updatedAt alone, so the list order does
     * not change.
     */
    @Query("UPDATE dolls SET intimacy = :intimacy, intimacyLastUpdateDate = :lastUpdateDate, intimacyTodayEarned = :todayEarned WHERE id = :dollId")
    suspend fun updateIntimacy(dollId: String, intimacy: Int, lastUpdateDate: String, todayEarned: Int)
    
    @Delete
    suspend fun deleteDoll(doll: Doll)
    
    // 更新情绪状态
    @Query("UPDATE dolls SET emotion = :emotion, emotionLastUpdateTime = :lastUpdateTime WHERE id = :dollId")
    suspend fun updateEmotion(dollId: String, emotion: String, lastUpdateTime: Long)
}
