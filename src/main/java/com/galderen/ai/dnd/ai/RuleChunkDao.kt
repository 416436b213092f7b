/*
 * Room access to the rule_chunks table: it inserts single chunks, lists chunks newest first (all
 * or by category), counts rows, deletes all rows and searches the comma-joined keywords text.
 */
package com.galderen.ai.dnd.ai

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RuleChunkDao {
    /**
     * A row whose id already exists is overwritten rather than raising a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chunk: RuleChunkEntity)

    @Query("SELECT * FROM rule_chunks WHERE category = :category ORDER BY createdAt DESC")
    suspend fun getChunksByCategory(category: String): List<RuleChunkEntity>

    @Query("SELECT * FROM rule_chunks ORDER BY createdAt DESC")
    suspend fun getAllChunks(): List<RuleChunkEntity>

    @Query("DELETE FROM rule_chunks")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM rule_chunks")
    suspend fun getCount(): Int

    /**
     * Plain substring match, so a keyword also matches inside any longer stored keyword that
     * contains it.
     */
    @Query("SELECT * FROM rule_chunks WHERE keywords LIKE '%' || :keyword || '%'")
    suspend fun searchByKeyword(keyword: String): List<RuleChunkEntity>
}
