/*
 * Keeps one Room AppDatabase per user, each in its own file named app_database_user_ followed by
 * the user id, and holds the schema migrations used when those files are opened. getDatabase first
 * checks the version stored in an existing file. It deletes files that are older than version 18
 * or cannot be read, then builds the database with the companion migrations plus those from
 * AppDatabase and caches it. switchUser, deleteUserDatabase and closeAllDatabases close cached
 * instances and remove them from the cache, so a later getDatabase call opens a fresh one. Every
 * public method is synchronized on the same instance, so the cache map is never touched by two
 * threads at once.
 */
package com.galderen.ai.data.local.database

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Scoped as a singleton so the cache map below is shared by every place that injects this class.
 */
@Singleton
class UserDatabaseManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The migration objects are public values handed to addMigrations in getDatabase. Room runs
     * one only when the version stored in a file matches its start version.
     */
    companion object {
        /**
         * Same text as the literal tag passed to Log.d inside the migrations.
         */
        private const val TAG = "UserDatabaseManager"
        /**
         * Threshold used by getDatabase: a file whose stored version is below this number is
         * deleted before Room opens it. For example, a file at version 17 is removed, while one at
         * version 30 is kept and left to Room's migrations.
         */
        private const val CURRENT_DB_VERSION = 18
        
        /**
         * 数据库迁移 9_10：添加 avatar_source_path 和 vrm_source_path 字段到 dolls 表
         */
        val MIGRATION_9_10: Migration = object : Migration(9, 10) {
            // Both added columns are nullable, so SQLite fills every existing dolls row with NULL
            // and no default value is needed.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE dolls ADD COLUMN avatar_source_path TEXT")
                db.execSQL("ALTER TABLE dolls ADD COLUMN vrm_source_path TEXT")
            }
        }

        /**
         * 数据库迁移 10_11：添加跑团模式相关字段和表
         */
        val MIGRATION_10_11: Migration = object : Migration(10, 11) {
            // Every column added to messages is nullable TEXT, so existing rows read back as NULL.
            // The five new tables use IF NOT EXISTS and are only created when absent.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. messages 表添加跑团字段
                db.execSQL("ALTER TABLE messages ADD COLUMN messageSubtype TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN storyId TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN diceResultJson TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN actionsJson TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN characterDataJson TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN metadataJson TEXT")
                // Indexes on the new storyId and messageSubtype columns, named with the idx_
                // prefix rather than the index_table_column form used by later migrations.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_story ON messages(storyId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_subtype ON messages(messageSubtype)")

                // 2. 创建 dnd_stories 表
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS dnd_stories (
                        id TEXT PRIMARY KEY NOT NULL,
                        dollId TEXT NOT NULL,
                        userId TEXT NOT NULL,
                        title TEXT NOT NULL,
                        storyScript TEXT,
                        currentChapter TEXT,
                        storyState TEXT NOT NULL,
                        worldBibleJson TEXT,
                        storyArcJson TEXT,
                        gameTimeSeconds INTEGER NOT NULL DEFAULT 0,
                        displayTime TEXT NOT NULL DEFAULT '',
                        isActive INTEGER NOT NULL DEFAULT 1,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                """)

                // 3. 创建 dnd_characters 表
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS dnd_characters (
                        id TEXT PRIMARY KEY NOT NULL,
                        storyId TEXT NOT NULL,
                        characterType TEXT NOT NULL DEFAULT 'player',
                        name TEXT NOT NULL,
                        race TEXT NOT NULL,
                        subrace TEXT,
                        characterClass TEXT NOT NULL,
                        subclass TEXT,
                        level INTEGER NOT NULL DEFAULT 1,
                        background TEXT,
                        alignment TEXT,
                        strength INTEGER NOT NULL,
                        dexterity INTEGER NOT NULL,
                        constitution INTEGER NOT NULL,
                        intelligence INTEGER NOT NULL,
                        wisdom INTEGER NOT NULL,
                        charisma INTEGER NOT NULL,
                        maxHp INTEGER NOT NULL,
                        currentHp INTEGER NOT NULL,
                        tempHp INTEGER NOT NULL DEFAULT 0,
                        baseAc INTEGER NOT NULL,
                        currentAc INTEGER NOT NULL,
                        proficiencyBonus INTEGER NOT NULL,
                        skillProficienciesJson TEXT,
                        skillExpertiseJson TEXT,
                        saveProficienciesJson TEXT,
                        equipmentJson TEXT,
                        inventoryJson TEXT,
                        coinPurseJson TEXT,
                        spellcastingJson TEXT,
                        classResourcesJson TEXT,
                        backstory TEXT,
                        customDescription TEXT,
                        currentLocation TEXT,
                        activeQuestsJson TEXT,
                        relationshipsJson TEXT,
                        memoryOfPlayer TEXT,
                        foreshadowingJson TEXT,
                        status TEXT NOT NULL DEFAULT 'active',
                        embedding BLOB,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                """)

                // 4. 创建 dnd_time_events 表
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS dnd_time_events (
                        id TEXT PRIMARY KEY NOT NULL,
                        storyId TEXT NOT NULL,
                        realTimestamp INTEGER NOT NULL,
                        gameTimestamp INTEGER NOT NULL,
                        previousGameTime INTEGER NOT NULL,
                        timePassedSeconds INTEGER NOT NULL,
                        triggerAction TEXT NOT NULL,
                        timeDescription TEXT,
                        narrativeImpact TEXT,
                        npcMovementJson TEXT,
                        worldChangesJson TEXT,
                        triggeredEventsJson TEXT
                    )
                """)

                // 5. 创建 dnd_foreshadowing 表
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS dnd_foreshadowing (
                        id TEXT PRIMARY KEY NOT NULL,
                        storyId TEXT NOT NULL,
                        description TEXT NOT NULL,
                        plantedIn TEXT,
                        plantedScene TEXT,
                        intendedPayoff TEXT,
                        possiblePayoffsJson TEXT,
                        payoffChapter TEXT,
                        status TEXT NOT NULL DEFAULT 'planted',
                        urgency INTEGER NOT NULL DEFAULT 5,
                        relatedNPCsJson TEXT,
                        relatedItemsJson TEXT,
                        actualPayoff TEXT,
                        payoffScene TEXT,
                        payoffTime INTEGER
                    )
                """)

                // 6. 创建 dnd_session_logs 表
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS dnd_session_logs (
                        id TEXT PRIMARY KEY NOT NULL,
                        storyId TEXT NOT NULL,
                        sessionNumber INTEGER NOT NULL,
                        realTimestamp INTEGER NOT NULL,
                        gameTime TEXT NOT NULL,
                        gameTimestamp INTEGER NOT NULL,
                        eventsJson TEXT,
                        diceRollsJson TEXT,
                        playerChoicesJson TEXT,
                        summary TEXT
                    )
                """)

                // 7. 创建索引
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_stories_doll ON dnd_stories(dollId)")
                // Each new table gets an index on its storyId, dollId, userId, isActive or
                // characterType column. idx_characters_story and idx_characters_type belong to
                // dnd_characters and vanish when MIGRATION_16_17 drops that table, because SQLite
                // drops a table's indexes with it.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_stories_user ON dnd_stories(userId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_stories_active ON dnd_stories(isActive)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_characters_story ON dnd_characters(storyId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_characters_type ON dnd_characters(characterType)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_time_events_story ON dnd_time_events(storyId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_foreshadowing_story ON dnd_foreshadowing(storyId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_session_logs_story ON dnd_session_logs(storyId)")

                // Debug log only; it does not confirm the final schema, which Room validates after
                // the whole migration chain has run.
                android.util.Log.d("UserDatabaseManager", "Migration 10_11 完成：跑团模式表创建成功")
            }
        }

        /**
         * 数据库迁移 11_12：添加 senderName 字段到 messages 表
         */
        val MIGRATION_11_12: Migration = object : Migration(11, 12) {
            // Adds a nullable column, so messages stored before version 12 have no senderName.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN senderName TEXT")
                android.util.Log.d("UserDatabaseManager", "Migration 11_12 完成：添加 senderName 字段")
            }
        }

        /**
         * 数据库迁移 12_13：添加 DND 目标系统字段到 dnd_stories 表
         */
        val MIGRATION_12_13: Migration = object : Migration(12, 13) {
            // Both new story columns are nullable, so stories created before version 13 read back
            // with playerGoal and playerGoalType unset.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 添加新字段
                db.execSQL("ALTER TABLE dnd_stories ADD COLUMN playerGoal TEXT")
                db.execSQL("ALTER TABLE dnd_stories ADD COLUMN playerGoalType TEXT")

                android.util.Log.d("UserDatabaseManager", "Migration 12_13 完成：添加 playerGoal 和 playerGoalType 字段")
            }
        }

        /**
         * 数据库迁移 13_14：添加 Doll 定位系统字段
         */
        val MIGRATION_13_14: Migration = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Because the column has a DEFAULT, SQLite writes COMPANION into every existing
                // dolls row and into later inserts that omit it, while the column itself stays
                // nullable.
                db.execSQL("ALTER TABLE dolls ADD COLUMN positioning TEXT DEFAULT 'COMPANION'")
                android.util.Log.d("UserDatabaseManager", "Migration 13_14 完成：添加 positioning 字段")
            }
        }

        /**
         * 数据库迁移 14_15：添加玩家目标表
         */
        val MIGRATION_14_15: Migration = object : Migration(14, 15) {
            // Creates player_goals, whose list-like columns relatedNpcIds, relatedLocationIds,
            // keywords and completionConditions default to the text '[]', an empty JSON array, so
            // they are NOT NULL even when an insert omits them.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS player_goals (
                        id TEXT PRIMARY KEY NOT NULL,
                        storyId TEXT NOT NULL,
                        title TEXT NOT NULL,
                        description TEXT NOT NULL,
                        goalType TEXT NOT NULL,
                        goalCategory TEXT NOT NULL,
                        status TEXT NOT NULL DEFAULT 'ACTIVE',
                        progress INTEGER NOT NULL DEFAULT 0,
                        currentValue INTEGER NOT NULL DEFAULT 0,
                        targetValue INTEGER NOT NULL DEFAULT 1,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        completedAt INTEGER,
                        deadline INTEGER,
                        parentGoalId TEXT,
                        relatedNpcIds TEXT NOT NULL DEFAULT '[]',
                        relatedLocationIds TEXT NOT NULL DEFAULT '[]',
                        rewardDescription TEXT,
                        narrativeImportance INTEGER NOT NULL DEFAULT 5,
                        keywords TEXT NOT NULL DEFAULT '[]',
                        completionConditions TEXT NOT NULL DEFAULT '[]'
                    )
                """)
                // The index name follows the index_table_column pattern, and MIGRATION_15_16 drops
                // and recreates it under the same name.
                db.execSQL("CREATE INDEX index_player_goals_storyId ON player_goals(storyId)")
                android.util.Log.d("UserDatabaseManager", "Migration 14_15 完成：创建 player_goals 表")
            }
        }

        /**
         * 数据库迁移 15_16：修复 player_goals 表架构不匹配问题
         * 重建 index_player_goals_storyId 索引
         */
        val MIGRATION_15_16: Migration = object : Migration(15, 16) {
            // Dropping first and then creating with IF NOT EXISTS leaves exactly one index with
            // this name on player_goals(storyId), whether or not one existed before. Table rows
            // are not touched.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 先删除可能存在的旧索引
                db.execSQL("DROP INDEX IF EXISTS index_player_goals_storyId")
                // 重新创建索引
                db.execSQL("CREATE INDEX IF NOT EXISTS index_player_goals_storyId ON player_goals(storyId)")
                android.util.Log.d("UserDatabaseManager", "Migration 15_16 完成：修复架构不匹配问题")
            }
        }

        /**
         * 数据库迁移 16_17：修复 dnd_characters 表字段不匹配问题
         * 1. 添加 dollId 字段
         * 2. 将 dolls 表中为 NULL 的 name 置为空字符串
         * 3. 统一索引名称
         */
        val MIGRATION_16_17: Migration = object : Migration(16, 17) {
            // Steps run in order. NULL dolls names become empty strings, which changes row values
            // but not the column definition. Then dnd_characters is dropped, so every stored
            // character row is discarded, and it is rebuilt with a nullable dollId and a
            // conditions column defaulting to an empty string. The old idx_ indexes go away with
            // the dropped table.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. 修复 dolls 表 name 字段 NULL 值
                db.execSQL("UPDATE dolls SET name = '' WHERE name IS NULL")

                // 2. 删除旧的 dnd_characters 表并重新创建
                db.execSQL("DROP TABLE IF EXISTS dnd_characters")

                // 3. 重新创建 dnd_characters 表（包含 dollId 字段）
                db.execSQL("""
                    CREATE TABLE dnd_characters (
                        id TEXT PRIMARY KEY NOT NULL,
                        storyId TEXT NOT NULL,
                        dollId TEXT,
                        characterType TEXT NOT NULL DEFAULT 'player',
                        name TEXT NOT NULL,
                        race TEXT NOT NULL,
                        subrace TEXT,
                        characterClass TEXT NOT NULL,
                        subclass TEXT,
                        level INTEGER NOT NULL DEFAULT 1,
                        background TEXT,
                        alignment TEXT,
                        strength INTEGER NOT NULL,
                        dexterity INTEGER NOT NULL,
                        constitution INTEGER NOT NULL,
                        intelligence INTEGER NOT NULL,
                        wisdom INTEGER NOT NULL,
                        charisma INTEGER NOT NULL,
                        maxHp INTEGER NOT NULL,
                        currentHp INTEGER NOT NULL,
                        tempHp INTEGER NOT NULL DEFAULT 0,
                        baseAc INTEGER NOT NULL,
                        currentAc INTEGER NOT NULL,
                        proficiencyBonus INTEGER NOT NULL,
                        skillProficienciesJson TEXT,
                        skillExpertiseJson TEXT,
                        saveProficienciesJson TEXT,
                        equipmentJson TEXT,
                        inventoryJson TEXT,
                        coinPurseJson TEXT,
                        spellcastingJson TEXT,
                        classResourcesJson TEXT,
                        backstory TEXT,
                        customDescription TEXT,
                        currentLocation TEXT,
                        conditions TEXT NOT NULL DEFAULT '',
                        activeQuestsJson TEXT,
                        relationshipsJson TEXT,
                        memoryOfPlayer TEXT,
                        foreshadowingJson TEXT,
                        status TEXT NOT NULL DEFAULT 'active',
                        embedding BLOB,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                """)

                // 4. 创建索引
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dnd_characters_storyId ON dnd_characters(storyId)")
                // Together with the storyId index just above, these three are the only indexes on
                // the rebuilt table, since dropping it removed the earlier idx_ ones.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dnd_characters_dollId ON dnd_characters(dollId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dnd_characters_characterType ON dnd_characters(characterType)")

                android.util.Log.d("UserDatabaseManager", "Migration 16_17 完成：修复Doll实体name字段默认值，重建dnd_characters表")
            }
        }

        /**
         * 数据库迁移 17_18：修复 dnd_characters 表字段不匹配问题
         * 修复：
         * 1. 重新创建 dnd_characters 表（与 v17 相同）
         * 2. 创建 ai_models 表
         */
        val MIGRATION_17_18: Migration = object : Migration(17, 18) {
            // Drops and rebuilds dnd_characters with the same columns and indexes as
            // MIGRATION_16_17, so any character rows stored at version 17 are discarded, and then
            // creates the ai_models table.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. 删除并重新创建 dnd_characters 表
                db.execSQL("DROP TABLE IF EXISTS dnd_characters")
                
                // A plain CREATE TABLE cannot collide here because the DROP just above removes any
                // existing dnd_characters table first.
                db.execSQL("""
                    CREATE TABLE dnd_characters (
                        id TEXT PRIMARY KEY NOT NULL,
                        storyId TEXT NOT NULL,
                        dollId TEXT,
                        characterType TEXT NOT NULL DEFAULT 'player',
                        name TEXT NOT NULL,
                        race TEXT NOT NULL,
                        subrace TEXT,
                        characterClass TEXT NOT NULL,
                        subclass TEXT,
                        level INTEGER NOT NULL DEFAULT 1,
                        background TEXT,
                        alignment TEXT,
                        strength INTEGER NOT NULL,
                        dexterity INTEGER NOT NULL,
                        constitution INTEGER NOT NULL,
                        intelligence INTEGER NOT NULL,
                        wisdom INTEGER NOT NULL,
                        charisma INTEGER NOT NULL,
                        maxHp INTEGER NOT NULL,
                        currentHp INTEGER NOT NULL,
                        tempHp INTEGER NOT NULL DEFAULT 0,
                        baseAc INTEGER NOT NULL,
                        currentAc INTEGER NOT NULL,
                        proficiencyBonus INTEGER NOT NULL,
                        skillProficienciesJson TEXT,
                        skillExpertiseJson TEXT,
                        saveProficienciesJson TEXT,
                        equipmentJson TEXT,
                        inventoryJson TEXT,
                        coinPurseJson TEXT,
                        spellcastingJson TEXT,
                        classResourcesJson TEXT,
                        backstory TEXT,
                        customDescription TEXT,
                        currentLocation TEXT,
                        conditions TEXT NOT NULL DEFAULT '',
                        activeQuestsJson TEXT,
                        relationshipsJson TEXT,
                        memoryOfPlayer TEXT,
                        foreshadowingJson TEXT,
                        status TEXT NOT NULL DEFAULT 'active',
                        embedding BLOB,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                """)

                // Same three index names as in MIGRATION_16_17, created fresh on the new table.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dnd_characters_storyId ON dnd_characters(storyId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dnd_characters_dollId ON dnd_characters(dollId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_dnd_characters_characterType ON dnd_characters(characterType)")

                // 2. 创建 ai_models 表（Schema Version 18 新增）
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS ai_models (
                        id INTEGER PRIMARY KEY NOT NULL,
                        modelName TEXT NOT NULL,
                        displayName TEXT NOT NULL,
                        provider TEXT NOT NULL,
                        modelTier TEXT NOT NULL,
                        inputPriceCny REAL NOT NULL,
                        outputPriceCny REAL NOT NULL,
                        vcoinMultiplier REAL NOT NULL DEFAULT 1.0,
                        minVipLevel INTEGER NOT NULL DEFAULT 0,
                        isAutoSelectCandidate INTEGER NOT NULL DEFAULT 1,
                        autoSelectPriority INTEGER NOT NULL DEFAULT 50,
                        maxContextTokens INTEGER NOT NULL DEFAULT 8192,
                        supportsVision INTEGER NOT NULL DEFAULT 0,
                        supportsThinking INTEGER NOT NULL DEFAULT 0,
                        isActive INTEGER NOT NULL DEFAULT 1,
                        isNew INTEGER NOT NULL DEFAULT 0,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                """)

                // modelName is unique, so inserting a second row with the same name fails unless
                // the insert replaces or ignores on conflict. id is an INTEGER PRIMARY KEY, which
                // SQLite uses as the rowid. Flag columns such as isActive and supportsVision hold
                // 0 or 1, and prices are REAL.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_ai_models_modelName ON ai_models(modelName)")
                // Plain, non-unique indexes on tier, minimum VIP level and the active flag, so
                // many models may share a value.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ai_models_modelTier ON ai_models(modelTier)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ai_models_minVipLevel ON ai_models(minVipLevel)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ai_models_isActive ON ai_models(isActive)")

                android.util.Log.d("UserDatabaseManager", "Migration 17_18 完成：修复dnd_characters表，创建ai_models表")
            }
        }
    }
    
    private val databases = mutableMapOf<String, AppDatabase>()
    
    /**
     * 获取用户数据库（如果不存在则创建）
     */
    @Synchronized
    fun getDatabase(userId: String): AppDatabase {
        // getOrPut runs the block only on a cache miss, so the version check and build happen once
        // per user until the entry is removed, and a hit returns the same instance. Room's build
        // does not open the file, so migrations run on first real access, outside this lock.
        return databases.getOrPut(userId) {
            // 检查现有数据库版本，如果版本过低则删除重建
            val oldDbFile = context.getDatabasePath("app_database_user_$userId")
            // When no file exists, the check is skipped and Room creates the database from
            // scratch.
            if (oldDbFile.exists()) {
                // The file is opened read-only and closed right away, so the check holds no handle
                // when Room opens the same file. db.version reads SQLite's user_version, which
                // Room stores as its schema version.
                try {
                    // 打开数据库检查版本（使用绝对路径）
                    val db = android.database.sqlite.SQLiteDatabase.openDatabase(
                        oldDbFile.absolutePath, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY
                    )
                    val currentVersion = db.version
                    db.close()

                    // 如果版本小于当前版本，删除数据库
                    if (currentVersion < CURRENT_DB_VERSION) {
                        // Example: a stored version of 12 is below 18, so the file and its journal
                        // files are deleted and Room later creates a new empty database. Stored
                        // versions of 18 and above are left to Room's migrations or its
                        // destructive fallback.
                        android.util.Log.d(TAG, "数据库版本 $currentVersion 过低，删除旧数据库")
                        context.deleteDatabase("app_database_user_$userId")
                    }
                } catch (e: Exception) {
                    // Any failure while opening or reading the file, such as a corrupt or
                    // non-SQLite file, is handled like an old version. The file is deleted rather
                    // than the error rethrown, so getDatabase still returns a database.
                    android.util.Log.w(TAG, "检查数据库版本失败，删除旧数据库", e)
                    context.deleteDatabase("app_database_user_$userId")
                }
            }

            // The file name matches the one checked above, so the check and Room refer to the same
            // database. fallbackToDestructiveMigration makes Room drop and recreate all tables,
            // losing their data, when no chain of the registered migrations leads from the stored
            // version to AppDatabase's version.
            Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "app_database_user_$userId"
            )
            .addMigrations(MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18, AppDatabase.MIGRATION_25_26, AppDatabase.MIGRATION_26_27, AppDatabase.MIGRATION_27_28, AppDatabase.MIGRATION_28_29, AppDatabase.MIGRATION_29_30, AppDatabase.MIGRATION_30_31, AppDatabase.MIGRATION_31_32, AppDatabase.MIGRATION_32_33, AppDatabase.MIGRATION_33_34)
            .fallbackToDestructiveMigration()
            .build()
        }
    }
    
    /**
     * 切换用户时，关闭旧用户数据库连接
     */
    @Synchronized
    fun switchUser(oldUserId: String?, newUserId: String) {
        // A null oldUserId, as when no user was signed in before, leaves the cache unchanged. Only
        // the old user's entry is touched, and the new user's database is opened on its next
        // getDatabase call.
        if (oldUserId != null) {
            // Closed before removal so its connection is released. Removing the entry makes a
            // later getDatabase for that user build a fresh instance instead of returning a closed
            // one.
            databases[oldUserId]?.close()
            databases.remove(oldUserId)
        }
    }
    
    /**
     * 删除用户数据库
     */
    @Synchronized
    fun deleteUserDatabase(userId: String) {
        // Closed first so Room releases its handle before the file is removed, then dropped from
        // the cache so no caller receives the closed instance. A user with no cached database
        // passes through both calls unchanged.
        databases[userId]?.close()
        databases.remove(userId)
        // Deletes the file under the same name getDatabase uses, together with its journal files,
        // so the next getDatabase for this user starts from an empty database.
        context.deleteDatabase("app_database_user_$userId")
    }
    
    /**
     * 关闭所有数据库连接
     */
    @Synchronized
    fun closeAllDatabases() {
        // Every cached instance is closed, then the map is cleared so later getDatabase calls
        // reopen databases instead of handing out closed ones.
        databases.values.forEach { it.close() }
        databases.clear()
    }
}
