/*
 * Builds the app-wide singletons that Hilt injects: the Room database file with its upgrade path,
 * the DAOs taken from it, the dice and check services, the rule embedding and vector-search
 * services, the repository interfaces and the preference stores. Every provider is @Singleton in
 * SingletonComponent, so each object is created once per process, when first requested, and then
 * shared. Dependencies flow only through parameters. AppDatabase feeds every DAO, and DiceService
 * feeds CheckProcessor. One OnnxEmbeddingService feeds both the RuleEmbeddingService chain and
 * VectorDatabaseManager, which RuleIndexService then combines with the shared SharedPreferences.
 */
package com.galderen.ai.di

import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.galderen.ai.data.local.database.AppDatabase
import com.galderen.ai.data.local.database.DndCharacterDao
import com.galderen.ai.data.local.database.DndForeshadowingDao
import com.galderen.ai.data.local.database.DndSessionLogDao
import com.galderen.ai.data.local.database.DndStoryDao
import com.galderen.ai.data.local.database.DndTimeEventDao
import com.galderen.ai.data.local.database.DollDao
import com.galderen.ai.data.local.database.MessageDao
import com.galderen.ai.data.local.database.PlayerGoalDao
import com.galderen.ai.data.local.database.TaskDao
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.DollRepositoryImpl
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.data.repository.MessageRepositoryImpl
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.data.repository.TaskRepositoryImpl
import com.galderen.ai.dnd.ai.FeedbackParser
import com.galderen.ai.dnd.ai.OnnxEmbeddingService
import com.galderen.ai.dnd.ai.RuleEmbeddingService
import com.galderen.ai.dnd.ai.VectorDatabaseService
import com.galderen.ai.dnd.service.CheckProcessor
import com.galderen.ai.dnd.service.CheckQueueManager
import com.galderen.ai.dnd.service.DiceService
import com.galderen.ai.dnd.service.RuleIndexService
import com.galderen.ai.dnd.service.VectorDatabaseManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Declared as an object, so Hilt calls these providers without building a module instance.
 * Installing in SingletonComponent makes every binding here visible app-wide. A second unqualified
 * binding of any type provided here, such as Context or SharedPreferences, in the same component
 * is a duplicate-binding error at compile time.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Room opens the file lazily: build() returns at once, and the migrations below run when the
     * first DAO query or transaction opens the database, on whatever thread that is. After
     * migrating, Room checks the resulting tables and indices against the entities of AppDatabase
     * and throws if a table, column, type or nullability differs. Hand-written SQL below must
     * therefore match those entities exactly.
     */
    @Provides
    @Singleton
    fun provideDatabase(
        @ApplicationContext context: Context
    ): AppDatabase {
        // Room chains these Migration objects from the installed version up to the current one. If
        // no chain covers the installed version, fallbackToDestructiveMigration drops and
        // recreates every table, and all local data is lost. Renaming "galderen_database" opens a
        // new, empty file and leaves the old data behind.
        return Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "galderen_database"
        )
            // 添加所有迁移路径
            .addMigrations(
                AppDatabase.MIGRATION_1_2,
                AppDatabase.MIGRATION_2_3,
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5,
                AppDatabase.MIGRATION_5_6,
                AppDatabase.MIGRATION_6_7,
                AppDatabase.MIGRATION_7_8,
                AppDatabase.MIGRATION_8_9,
                UserDatabaseManager.MIGRATION_9_10,
                // 迁移 10 -> 11: 添加 DND 消息字段和表
                object : Migration(10, 11) {
                    // Moves a version-10 database to 11. SQLite's ALTER TABLE ADD COLUMN fails if
                    // the column already exists, so unlike the CREATE ... IF NOT EXISTS statements
                    // these lines only succeed on a messages table that lacks them. The added
                    // columns are nullable with no default, so every existing message row reads
                    // NULL in each.
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // 给 messages 表添加新字段
                        db.execSQL("ALTER TABLE messages ADD COLUMN messageSubtype TEXT")
                        db.execSQL("ALTER TABLE messages ADD COLUMN storyId TEXT")
                        db.execSQL("ALTER TABLE messages ADD COLUMN diceResultJson TEXT")
                        db.execSQL("ALTER TABLE messages ADD COLUMN actionsJson TEXT")
                        db.execSQL("ALTER TABLE messages ADD COLUMN characterDataJson TEXT")
                        db.execSQL("ALTER TABLE messages ADD COLUMN metadataJson TEXT")
                        
                        // 创建索引
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_story ON messages(storyId)")
                        // These indexes serve lookups of messages by story and by subtype; IF NOT
                        // EXISTS lets each statement pass when an index of that name is already
                        // present.
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_subtype ON messages(messageSubtype)")
                        
                        // 创建 DND 故事表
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
                        
                        // 创建 DND 角色表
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
                        
                        // 创建 DND 时间事件表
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
                        
                        // 创建 DND 伏笔表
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
                        
                        // 创建 DND 会话日志表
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
                        
                        // 创建索引
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stories_doll ON dnd_stories(dollId)")
                        // dollId, userId and the storyId columns hold ids by value only: none of
                        // these tables declares a FOREIGN KEY, so these indexes are what keep
                        // per-doll, per-user and per-story lookups from scanning whole tables, and
                        // nothing in this schema removes child rows when a story row is deleted.
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stories_user ON dnd_stories(userId)")
                        // isActive is stored as INTEGER with 1 for true, since SQLite has no
                        // boolean type; a story inserted without the column defaults to 1.
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stories_active ON dnd_stories(isActive)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_characters_story ON dnd_characters(storyId)")
                        // characterType defaults to 'player', so a character row inserted without
                        // it is found by a filter on 'player' through this index.
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_characters_type ON dnd_characters(characterType)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_time_events_story ON dnd_time_events(storyId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_foreshadowing_story ON dnd_foreshadowing(storyId)")
                        db.execSQL("CREATE INDEX IF NOT EXISTS idx_session_logs_story ON dnd_session_logs(storyId)")
                    }
                },
                // 迁移 11 -> 12: 为消息表添加 senderName 字段
                object : Migration(11, 12) {
                    // Adds a nullable senderName; messages written before version 12 keep NULL
                    // there, so code reading it must handle a missing name.
                    override fun migrate(db: SupportSQLiteDatabase) {
                        db.execSQL("ALTER TABLE messages ADD COLUMN senderName TEXT")
                    }
                },
                // 迁移 12 -> 13: 添加玩家目标字段
                object : Migration(12, 13) {
                    // Both goal columns are nullable TEXT with no default, so stories created
                    // before version 13 read NULL for their goal and goal type.
                    override fun migrate(db: SupportSQLiteDatabase) {
                        db.execSQL("ALTER TABLE dnd_stories ADD COLUMN playerGoal TEXT")
                        db.execSQL("ALTER TABLE dnd_stories ADD COLUMN playerGoalType TEXT")
                    }
                },
                // 迁移 13 -> 14: 添加 dolls 表的 positioning 字段
                object : Migration(13, 14) {
                    // Because of the DEFAULT clause, SQLite fills 'COMPANION' into every existing
                    // dolls row and into later inserts that omit the column; the column is not NOT
                    // NULL, so an explicit NULL is still accepted.
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // 给 dolls 表添加 positioning 字段，默认值为 COMPANION
                        db.execSQL("ALTER TABLE dolls ADD COLUMN positioning TEXT DEFAULT 'COMPANION'")
                    }
                },
                // 迁移 14 -> 15: 添加 player_goals 表
                object : Migration(14, 15) {
                    // The list-like columns are NOT NULL with default '[]', so a row inserted
                    // without them holds an empty JSON array rather than NULL. Counters also
                    // default: a fresh goal gets progress 0, currentValue 0 and targetValue 1,
                    // status 'ACTIVE' and narrativeImportance 5.
                    override fun migrate(db: SupportSQLiteDatabase) {
                        // 创建 player_goals 表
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
                        // index_<table>_<column> is the name Room generates for an unnamed @Index,
                        // so an entity-level index on storyId validates against this one; changing
                        // the name would leave Room's expected index missing.
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_player_goals_storyId ON player_goals(storyId)")
                    }
                },
                UserDatabaseManager.MIGRATION_15_16,
                UserDatabaseManager.MIGRATION_16_17,
                AppDatabase.MIGRATION_20_21,
                AppDatabase.MIGRATION_22_23,
                AppDatabase.MIGRATION_24_25,
                AppDatabase.MIGRATION_25_26,
                AppDatabase.MIGRATION_26_27,
                AppDatabase.MIGRATION_27_28,
                AppDatabase.MIGRATION_28_29,
                AppDatabase.MIGRATION_29_30,
                AppDatabase.MIGRATION_30_31,
                AppDatabase.MIGRATION_31_32,
                AppDatabase.MIGRATION_32_33,
                AppDatabase.MIGRATION_33_34
            )
            .fallbackToDestructiveMigration()
            .build()
    }

    /**
     * Each DAO comes from the one AppDatabase singleton, so all DAOs share its connection.
     * Requesting a DAO builds the database object, but the file is only opened and migrated at the
     * first query.
     */
    @Provides
    @Singleton
    fun provideDollDao(database: AppDatabase): DollDao {
        return database.dollDao()
    }

    @Provides
    @Singleton
    fun provideMessageDao(database: AppDatabase): MessageDao {
        return database.messageDao()
    }

    @Provides
    @Singleton
    fun provideTaskDao(database: AppDatabase): TaskDao {
        return database.taskDao()
    }

    @Provides
    @Singleton
    fun providePlayerGoalDao(database: AppDatabase): PlayerGoalDao {
        return database.playerGoalDao()
    }

    /**
     * The DND DAOs work on the dnd_* tables created by the 10 -> 11 step above, so their entity
     * fields and those CREATE TABLE statements must stay in step.
     */
    @Provides
    @Singleton
    fun provideDndStoryDao(database: AppDatabase): DndStoryDao {
        return database.dndStoryDao()
    }

    @Provides
    @Singleton
    fun provideDndCharacterDao(database: AppDatabase): DndCharacterDao {
        return database.dndCharacterDao()
    }

    @Provides
    @Singleton
    fun provideDndTimeEventDao(database: AppDatabase): DndTimeEventDao {
        return database.dndTimeEventDao()
    }

    @Provides
    @Singleton
    fun provideDndForeshadowingDao(database: AppDatabase): DndForeshadowingDao {
        return database.dndForeshadowingDao()
    }

    @Provides
    @Singleton
    fun provideDndSessionLogDao(database: AppDatabase): DndSessionLogDao {
        return database.dndSessionLogDao()
    }

    /**
     * Built with no arguments; as a singleton, any state it holds is shared by every class that
     * injects it for the life of the process.
     */
    @Provides
    @Singleton
    fun provideCheckQueueManager(): CheckQueueManager {
        return CheckQueueManager()
    }

    @Provides
    @Singleton
    fun provideDiceService(): DiceService {
        return DiceService
    }

    @Provides
    @Singleton
    fun provideCheckProcessor(diceService: DiceService): CheckProcessor {
        // CheckProcessor gets the DiceService object through its constructor instead of naming it
        // inside, so Hilt can resolve it here.
        return CheckProcessor(diceService)
    }

    /**
     * One OnnxEmbeddingService serves both RuleEmbeddingService and VectorDatabaseManager, so
     * whatever it loads is held once per process rather than once per consumer.
     */
    @Provides
    @Singleton
    fun provideOnnxEmbeddingService(
        @ApplicationContext context: Context
    ): OnnxEmbeddingService {
        return OnnxEmbeddingService(context)
    }

    /**
     * Requesting this forces OnnxEmbeddingService to be built first; VectorDatabaseService in turn
     * forces this one, so the three are created in that order on first use.
     */
    @Provides
    @Singleton
    fun provideRuleEmbeddingService(
        @ApplicationContext context: Context,
        onnxEmbeddingService: OnnxEmbeddingService
    ): RuleEmbeddingService {
        return RuleEmbeddingService(context, onnxEmbeddingService)
    }

    /**
     * VectorDatabaseService reaches embeddings only through RuleEmbeddingService, while
     * VectorDatabaseManager below takes the ONNX service directly; both paths end at the same ONNX
     * instance.
     */
    @Provides
    @Singleton
    fun provideVectorDatabaseService(
        @ApplicationContext context: Context,
        ruleEmbeddingService: RuleEmbeddingService
    ): VectorDatabaseService {
        return VectorDatabaseService(context, ruleEmbeddingService)
    }

    @Provides
    @Singleton
    fun provideFeedbackParser(): FeedbackParser {
        // No-arg; the one FeedbackParser is shared by every class that injects it.
        return FeedbackParser()
    }

    @Provides
    @Singleton
    fun provideDollRepository(dollRepositoryImpl: DollRepositoryImpl): DollRepository {
        return dollRepositoryImpl
    }

    /**
     * Same interface-to-implementation binding as DollRepository, for MessageRepository.
     */
    @Provides
    @Singleton
    fun provideMessageRepository(messageRepositoryImpl: MessageRepositoryImpl): MessageRepository {
        return messageRepositoryImpl
    }

    /**
     * Same interface-to-implementation binding as DollRepository, for TaskRepository.
     */
    @Provides
    @Singleton
    fun provideTaskRepository(taskRepositoryImpl: TaskRepositoryImpl): TaskRepository {
        return taskRepositoryImpl
    }

    /**
     * UserPreferences and UserProfilePreferences each receive the application context, which lives
     * as long as the process, so a singleton holding it keeps no Activity alive.
     */
    @Provides
    @Singleton
    fun provideUserPreferences(
        @ApplicationContext context: Context
    ): UserPreferences {
        return UserPreferences(context)
    }

    @Provides
    @Singleton
    fun provideUserProfilePreferences(
        @ApplicationContext context: Context
    ): UserProfilePreferences {
        return UserProfilePreferences(context)
    }

    /**
     * Obtained through the class's own getInstance accessor rather than a constructor; Hilt caches
     * whatever that call returns on the first request and reuses it afterwards.
     */
    @Provides
    @Singleton
    fun provideFloatingWindowSettings(
        @ApplicationContext context: Context
    ): FloatingWindowSettings {
        return FloatingWindowSettings.getInstance(context)
    }

    // 提供 SharedPreferences（用于 RuleIndexService）
    @Provides
    @Singleton
    fun provideSharedPreferences(
        @ApplicationContext context: Context
    ): SharedPreferences {
        // Being unqualified, this binding is what any class injecting plain SharedPreferences
        // receives, not only RuleIndexService: all of them get the dnd_rules_prefs file.
        // MODE_PRIVATE keeps that file readable only by this app.
        return context.getSharedPreferences("dnd_rules_prefs", Context.MODE_PRIVATE)
    }

    // 提供 VectorDatabaseManager（用于 RuleIndexService）
    @Provides
    @Singleton
    fun provideVectorDatabaseManager(
        @ApplicationContext context: Context,
        onnxEmbeddingService: OnnxEmbeddingService
    ): VectorDatabaseManager {
        // Unlike VectorDatabaseService, this manager skips RuleEmbeddingService and shares only
        // the ONNX embedding service with it.
        return VectorDatabaseManager(context, onnxEmbeddingService)
    }

    // 提供 RuleIndexService
    @Provides
    @Singleton
    fun provideRuleIndexService(
        @ApplicationContext context: Context,
        vectorDatabaseManager: VectorDatabaseManager,
        sharedPreferences: SharedPreferences
    ): RuleIndexService {
        // Requesting RuleIndexService forces OnnxEmbeddingService, VectorDatabaseManager and the
        // dnd_rules_prefs SharedPreferences to exist first, each reused if already built.
        return RuleIndexService(context, vectorDatabaseManager, sharedPreferences)
    }

    /**
     * Re-exposes the application context as an unqualified Context, so constructors asking for
     * plain Context get the application, never an Activity. A second unqualified Context binding
     * in this component would fail to compile.
     */
    @Provides
    @Singleton
    fun provideContext(
        @ApplicationContext context: Context
    ): Context {
        return context
    }
}
