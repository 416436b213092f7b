/*
 * Room database containing only the rule_chunks table and exposing its DAO, at schema version 1
 * with no schema export.
 */
package com.galderen.ai.dnd.ai

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [RuleChunkEntity::class],
    version = 1,
    exportSchema = false
)
abstract class RuleVectorDatabase : RoomDatabase() {
    abstract fun ruleChunkDao(): RuleChunkDao
}
