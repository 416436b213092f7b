/*
 * Room queries for stored story-bible vectors, addressed by story id or by row id.
 */
package com.galderen.ai.dnd.ai

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StoryBibleVectorDao {
    /**
     * REPLACE turns insert into upsert: a conflicting existing row is removed and the new entity
     * written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: StoryBibleVectorEntity)

    @Query("SELECT * FROM story_bible_vectors WHERE storyId = :storyId")
    suspend fun getByStoryId(storyId: String): List<StoryBibleVectorEntity>

    @Query("DELETE FROM story_bible_vectors WHERE storyId = :storyId")
    suspend fun deleteByStoryId(storyId: String)

    /**
     * Returns 0 when the story has no stored vectors.
     */
    @Query("SELECT COUNT(*) FROM story_bible_vectors WHERE storyId = :storyId")
    suspend fun countByStoryId(storyId: String): Int

    @Query("DELETE FROM story_bible_vectors WHERE id = :id")
    suspend fun deleteById(id: String)
}
