package com.galderen.ai.data.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndForeshadowing
import com.galderen.ai.data.local.entity.DndSessionLog
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.DndTimeEvent
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.local.entity.Task

/**
 * Version must equal the end version of the newest migration below; raising it needs a new
 * Migration. exportSchema = false means no schema file is written.
 */
@Database(
    entities = [
        Doll::class,
        Message::class,
        Task::class,
        PlayerGoal::class,
        // 剧本杀(DnD)相关表
        DndStory::class,
        DndCharacter::class,
        DndForeshadowing::class,
        DndSessionLog::class,
        DndTimeEvent::class
    ],
    version = 34,
    exportSchema = false
)
/**
 * These converters apply to every entity and DAO of this database.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    
    abstract fun dollDao(): DollDao
    abstract fun messageDao(): MessageDao
    abstract fun taskDao(): TaskDao
    abstract fun playerGoalDao(): PlayerGoalDao
    
    // 剧本杀(DnD)相关DAO
    abstract fun dndStoryDao(): DndStoryDao
    abstract fun dndCharacterDao(): DndCharacterDao
    abstract fun dndForeshadowingDao(): DndForeshadowingDao
    abstract fun dndSessionLogDao(): DndSessionLogDao
    abstract fun dndTimeEventDao(): DndTimeEventDao
    
    /**
     * Migrations only cover upgrades starting at version 25; each step alters existing tables in
     * place and keeps their rows.
     */
    companion object {
        /**
         * 数据库迁移：从版本25到版本26
         */
        val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // 为dnd_characters表添加MP/SP相关字段
                db.execSQL("ALTER TABLE dnd_characters ADD COLUMN mpMax INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE dnd_characters ADD COLUMN mpCurrent INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE dnd_characters ADD COLUMN spMax INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE dnd_characters ADD COLUMN spCurrent INTEGER NOT NULL DEFAULT 0")
            }
        }
        
        /**
         * 数据库迁移：从版本26到版本27
         */
        val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // 为dnd_characters表添加activeEffectsJson字段
                db.execSQL("ALTER TABLE dnd_characters ADD COLUMN activeEffectsJson TEXT DEFAULT NULL")
            }
        }
        
        /**
         * 数据库迁移：从版本27到版本28
         */
        val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // 重置所有DnD角色的classResourcesJson为null
                db.execSQL("UPDATE dnd_characters SET classResourcesJson = NULL")
            }
        }
        
        /**
         * 数据库迁移：从版本28到版本29
         */
        val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // 为dnd_characters表添加equipmentSlotsJson字段
                db.execSQL("ALTER TABLE dnd_characters ADD COLUMN equipmentSlotsJson TEXT DEFAULT NULL")
            }
        }
        
        /**
         * 数据库迁移：从版本29到版本30
         */
        val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // 为dnd_characters表添加cooldownsJson字段
                db.execSQL("ALTER TABLE dnd_characters ADD COLUMN cooldownsJson TEXT DEFAULT NULL")
            }
        }
        
        /**
         * 数据库迁移：从版本30到版本31
         */
        val MIGRATION_30_31 = object : Migration(30, 31) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // 为dnd_characters表添加avatar_url字段
                db.execSQL("ALTER TABLE dnd_characters ADD COLUMN avatar_url TEXT DEFAULT NULL")
            }
        }
        
        /**
         * 数据库迁移：从版本31到版本32
         * 删除ai_models表
         */
        val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // IF EXISTS keeps the upgrade from failing on databases that never had this table.
                db.execSQL("DROP TABLE IF EXISTS ai_models")
            }
        }

        /**
         * 数据库迁移：从版本32到版本33
         * Doll 新增 birthday/lastBirthdayYear 字段
         */
        val MIGRATION_32_33 = object : Migration(32, 33) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Existing dolls get an empty birthday and lastBirthdayYear 0.
                db.execSQL("ALTER TABLE dolls ADD COLUMN birthday TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE dolls ADD COLUMN lastBirthdayYear INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * 数据库迁移：从版本33到版本34
         * Doll 新增 modelSelectMode 字段
         */
        val MIGRATION_33_34 = object : Migration(33, 34) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Existing dolls get 'core_tier' as their mode.
                db.execSQL("ALTER TABLE dolls ADD COLUMN modelSelectMode TEXT NOT NULL DEFAULT 'core_tier'")
            }
        }
    }
}
