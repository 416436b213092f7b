/*
 * Checks the Room database's generated code against Robolectric's SQLite. setUp builds a fresh
 * in-memory AppDatabase before each test and tearDown closes it, so no rows carry over between
 * tests. Two tests insert entities through the task, story, character and goal DAOs and read them
 * back with the DAO queries, checking the sums, counts and timestamps those queries derive. The
 * migration test skips Room: it builds a bare version 24 schema by hand with
 * SupportSQLiteOpenHelper and runs MIGRATION_24_25 on it directly.
 */
package com.galderen.ai.data.local.database

import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.GoalCategory
import com.galderen.ai.data.local.entity.GoalStatus
import com.galderen.ai.data.local.entity.GoalType
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.local.entity.TaskDefinition
import com.galderen.ai.data.local.entity.TaskProgressLog
import com.galderen.ai.data.local.entity.TaskStatus
import com.galderen.ai.data.local.entity.TaskType
import com.galderen.ai.data.local.entity.UserTask
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs the Room-generated AppDatabase_Impl and DAO Impls against Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        // Nothing is written to disk. Main-thread queries are allowed because the DAO calls run on
        // the test thread, which Room's main-thread check would otherwise refuse.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun tasksCountRewardsFromTheirDefinitions() = runBlocking {
        val dao = db.taskDao()
        // Three definitions are inserted, and the third is marked inactive.
        dao.insertTaskDefinitions(listOf(
            TaskDefinition("daily_login", "登录", "", 5, TaskType.DAILY, 1, 1, "login"),
            TaskDefinition("chat", "聊天", "", 10, TaskType.DAILY, 3, 0, "chat"),
            TaskDefinition("off", "停用", "", 1, TaskType.ONETIME, 1, 2, "x", isActive = false)
        ))
        // Only the two active definitions come back, chat ahead of daily_login in the DAO's order,
        // and the total count also leaves out the inactive one.
        assertEquals(listOf("chat", "daily_login"), dao.getAllTaskDefinitions().map { it.taskId })
        assertEquals(2, dao.getTotalTaskCount())
        dao.insertUserTask(UserTask(id = "u1", userId = "7", taskId = "daily_login"))
        dao.insertUserTask(UserTask(id = "u2", userId = "7", taskId = "chat"))
        dao.updateTaskStatus("7", "daily_login", TaskStatus.COMPLETED, 1000L)
        dao.updateTaskProgress("7", "chat", 3, TaskStatus.COMPLETED, 500L)
        // The rewards come from the definitions: 5 for daily_login + 10 for chat = 15.
        assertEquals(15, dao.getTotalReward("7"))
        // With 900 as the cutoff, only daily_login, completed at 1000, counts; chat, completed at
        // 500, falls before it, so the result is 5.
        assertEquals(5, dao.getTodayReward("7", 900L))
        assertEquals(2, dao.getCompletedTaskCount("7"))
        dao.claimTask("7", "chat", 2000L)
        assertEquals(TaskStatus.CLAIMED, dao.getUserTask("7", "chat")?.status)
        // resetDailyTasks sets both tasks back to PENDING, including chat, which had just been
        // CLAIMED.
        dao.resetDailyTasks("7")
        assertEquals(setOf(TaskStatus.PENDING), dao.getUserTasks("7").map { it.status }.toSet())
        // One CHAT log on that date gives a count of 1; with no LOGIN logs at all, the LOGIN total
        // is 0.
        dao.insertProgressLog(TaskProgressLog(userId = "7", actionType = ActionType.CHAT, date = "2024-01-01"))
        assertEquals(1, dao.getActionCount("7", ActionType.CHAT, "2024-01-01"))
        assertEquals(0, dao.getTotalActionCount("7", ActionType.LOGIN))
    }

    @Test
    fun dndStoryWithCharacterAndGoalsIsSavedAndReadBack() = runBlocking {
        db.dndStoryDao().insertStory(DndStory(id = "s1", dollId = "d1", userId = "7", title = "T",
            storyScript = null, currentChapter = null, storyState = "INIT", worldBibleJson = null, storyArcJson = null))
        // The game time in seconds is stored and read back as 3600.
        db.dndStoryDao().updateGameTime("s1", 3600L, "第一天", 10L)
        assertEquals(3600L, db.dndStoryDao().getStoryById("s1")?.gameTimeSeconds)
        assertEquals("s1", db.dndStoryDao().getLatestActiveStory("d1")?.id)
        // Once the story is deactivated, getLatestActiveStory finds nothing for the doll.
        db.dndStoryDao().deactivateStory("s1", 11L)
        assertNull(db.dndStoryDao().getLatestActiveStory("d1"))

        val characters = db.dndCharacterDao()
        // conditions is a list column, so reading back an equal list shows that it makes the round
        // trip through storage.
        val hero = DndCharacter(id = "c1", storyId = "s1", name = "A", race = "human", subrace = null,
            characterClass = "fighter", subclass = null, background = null, alignment = null,
            strength = 15, dexterity = 12, constitution = 14, intelligence = 10, wisdom = 10, charisma = 8,
            maxHp = 12, currentHp = 12, baseAc = 16, currentAc = 16, proficiencyBonus = 2,
            skillProficienciesJson = null, skillExpertiseJson = null, saveProficienciesJson = null,
            equipmentJson = null, inventoryJson = null, coinPurseJson = null, spellcastingJson = null,
            classResourcesJson = null, backstory = null, customDescription = null, currentLocation = null,
            activeQuestsJson = null, relationshipsJson = null, memoryOfPlayer = null, foreshadowingJson = null,
            conditions = listOf("poisoned"))
        characters.insertCharacter(hero)
        // The copy differs only in id, name and characterType npc. getPlayerCharacter returns c1,
        // the NPC count is 1, and updateHP lowered c1's HP to 5.
        characters.insertCharacter(hero.copy(id = "c2", characterType = "npc", name = "B"))
        characters.updateHP("c1", 5, 1L)
        val stored = characters.getPlayerCharacter("s1")!!
        assertEquals(5, stored.currentHp)
        assertEquals(listOf("poisoned"), stored.conditions)
        assertEquals(1, characters.getNPCCountByStory("s1"))

        val goals = db.playerGoalDao()
        goals.insertGoal(PlayerGoal(id = "g1", storyId = "s1", title = "称王", description = "",
            goalType = GoalType.MAIN, goalCategory = GoalCategory.EMPIRE))
        // updateStatus at 6 leaves progress at 40 but replaces the updatedAt of 5 set by
        // updateProgress.
        goals.updateProgress("g1", 40, 5L)
        goals.updateStatus("g1", GoalStatus.COMPLETED, 6L)
        val goal = goals.getGoalById("g1")!!
        assertEquals(40, goal.progress)
        assertEquals(6L, goal.updatedAt)
        assertEquals(listOf("g1"), goals.getGoalsByCategory("s1", GoalCategory.EMPIRE).map { it.id })
        assertEquals("g1", goals.getMainGoal("s1")?.id)
        // With a single goal, the average progress is that goal's 40.
        assertEquals(40f, goals.getAverageProgress("s1")!!, 0f)
    }

    @Test
    fun migration24To25AddsOnlyTheMissingColumns() {
        // name(null) gives an in-memory database, and the callback's version is 24, so onCreate
        // builds the old schema.
        val config = SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .name(null)
            .callback(object : SupportSQLiteOpenHelper.Callback(24) {
                override fun onCreate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                    // dollRole exists before the migration; the expected column list has it once,
                    // in its original place.
                    db.execSQL("CREATE TABLE dnd_stories (id TEXT PRIMARY KEY NOT NULL, title TEXT NOT NULL, dollRole TEXT)")
                    db.execSQL("CREATE TABLE dnd_characters (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL)")
                    // A row that exists before the migration shows what values the added columns
                    // give to old rows.
                    db.execSQL("INSERT INTO dnd_characters (id, name) VALUES ('c1', 'A')")
                }
                // The helper opens a fresh database at version 24, so onUpgrade is never reached;
                // the migration is invoked by hand below.
                override fun onUpgrade(db: androidx.sqlite.db.SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            })
            .build()
        FrameworkSQLiteOpenHelperFactory().create(config).use { helper ->
            val sqlDb = helper.writableDatabase
            AppDatabase.MIGRATION_24_25.migrate(sqlDb)
            fun columns(table: String): List<String> = sqlDb.query("PRAGMA table_info($table)").use { c ->
                generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndex("name")) else null }.toList()
            }
            assertEquals(listOf("id", "title", "dollRole", "combatSaveDataJson"), columns("dnd_stories"))
            assertEquals(listOf("id", "name", "featId", "fightingStyle", "maneuversJson", "xp", "speed", "baseAge"),
                columns("dnd_characters"))
            // The existing row c1 reads 30 for speed and 0 for xp after the migration.
            sqlDb.query("SELECT speed, xp FROM dnd_characters WHERE id = 'c1'").use { c ->
                assertTrue(c.moveToFirst())
                assertEquals(30, c.getInt(0))
                assertEquals(0, c.getInt(1))
            }
        }
    }

}
