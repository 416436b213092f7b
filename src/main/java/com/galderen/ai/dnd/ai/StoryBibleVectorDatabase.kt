/*
 * Room database whose only table holds story-bible vector entities.
 */
package com.galderen.ai.dnd.ai

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Version 1 with exportSchema off, so Room writes no schema file for it.
 */
@Database(entities = [StoryBibleVectorEntity::class], version = 1, exportSchema = false)
abstract class StoryBibleVectorDatabase : RoomDatabase() {
    abstract fun storyBibleVectorDao(): StoryBibleVectorDao
}
