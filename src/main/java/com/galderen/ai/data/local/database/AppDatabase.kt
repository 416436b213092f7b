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
import com.galderen.ai.data.local.entity.TaskDefinition
import com.galderen.ai.data.local.entity.TaskProgressLog
import com.galderen.ai.data.local.entity.UserTask

/**
 * Version must equal the end version of the newest migration below; raising it needs a new
 * Migration. exportSchema = false means no schema file is written.
 */
@Database(
    entities = [
        Doll::class,
        Message::class,
        // 任务系统相关表
        TaskDefinition::class,
        UserTask::class,
        TaskProgressLog::class,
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
     * place and keeps their rows. The steps before 25 that di/AppModule chains (1→10, 20→21,
     * 22→23, 24→25) stand here too; 9→18 live in UserDatabaseManager.
     */
    companion object {
        /**
         * The schema of versions 1 to 9 is not recorded anywhere: 9_10 and 10_11 only take for
         * granted that the dolls and messages tables exist, which every version had. These steps
         * therefore change nothing and only let Room chain an old galderen_database file up to
         * version 10 without wiping it.
         */
        val MIGRATION_1_2 = unchangedSchema(1, 2)
        val MIGRATION_2_3 = unchangedSchema(2, 3)
        val MIGRATION_3_4 = unchangedSchema(3, 4)
        val MIGRATION_4_5 = unchangedSchema(4, 5)
        val MIGRATION_5_6 = unchangedSchema(5, 6)
        val MIGRATION_6_7 = unchangedSchema(6, 7)
        val MIGRATION_7_8 = unchangedSchema(7, 8)
        val MIGRATION_8_9 = unchangedSchema(8, 9)

        /**
         * 数据库迁移：从版本20到版本21
         * Nothing records what changed here. No step leads on from 21 (there is no 21_22), so
         * Room never finds a full path through this one and falls back to a destructive rebuild
         * anyway; the step changes nothing.
         */
        val MIGRATION_20_21 = unchangedSchema(20, 21)

        /**
         * 数据库迁移：从版本22到版本23
         * As with 20_21: nothing records the change, and no 23_24 follows, so the step changes
         * nothing.
         */
        val MIGRATION_22_23 = unchangedSchema(22, 23)

        /** 无已知表结构变更的一步：只让 Room 能把旧文件串联升级而不清空 */
        private fun unchangedSchema(from: Int, to: Int) = object : Migration(from, to) {
            override fun migrate(db: SupportSQLiteDatabase) {}
        }

        /**
         * 数据库迁移：从版本24到版本25
         * Between the version-18 tables (UserDatabaseManager 17_18) and version 25,
         * dnd_characters gained featId, fightingStyle, maneuversJson, xp, speed and baseAge, and
         * dnd_stories gained dollRole and combatSaveDataJson; no later step adds them. Which step
         * brought each is not recorded, so this one adds whichever of them the file still lacks.
         */
        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // dnd_characters 新字段（默认值与实体一致）
                addColumnIfMissing(db, "dnd_characters", "featId", "TEXT DEFAULT NULL")
                addColumnIfMissing(db, "dnd_characters", "fightingStyle", "TEXT DEFAULT NULL")
                addColumnIfMissing(db, "dnd_characters", "maneuversJson", "TEXT DEFAULT NULL")
                addColumnIfMissing(db, "dnd_characters", "xp", "INTEGER NOT NULL DEFAULT 0")
                addColumnIfMissing(db, "dnd_characters", "speed", "INTEGER NOT NULL DEFAULT 30")
                addColumnIfMissing(db, "dnd_characters", "baseAge", "INTEGER NOT NULL DEFAULT 0")
                // dnd_stories 新字段
                addColumnIfMissing(db, "dnd_stories", "dollRole", "TEXT DEFAULT NULL")
                addColumnIfMissing(db, "dnd_stories", "combatSaveDataJson", "TEXT DEFAULT NULL")
            }
        }

        /**
         * Adds the column unless PRAGMA table_info already lists it, so the step can run on a file
         * that got some of the columns earlier.
         */
        private fun addColumnIfMissing(db: SupportSQLiteDatabase, table: String, column: String, definition: String) {
            db.query("PRAGMA table_info(`$table`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    if (cursor.getString(nameIndex) == column) return
                }
            }
            db.execSQL("ALTER TABLE `$table` ADD COLUMN `$column` $definition")
        }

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
