package com.galderen.ai.data.local.database

import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndForeshadowing
import com.galderen.ai.data.local.entity.DndSessionLog
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.DndTimeEvent
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.GoalCategory
import com.galderen.ai.data.local.entity.GoalStatus
import com.galderen.ai.data.local.entity.GoalType
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageType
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
import org.junit.Assert.assertNotNull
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
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries()
            .build()
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun dollsRoundTripAndPartialUpdates() = runBlocking {
        val dao = db.dollDao()
        dao.insertDoll(Doll(id = "d1", name = "小鹿", updatedAt = 1))
        dao.insertDoll(Doll(id = "d2", name = "小熊", updatedAt = 2))
        assertEquals(listOf("d2", "d1"), dao.getAllDollsSync().map { it.id })
        dao.updateIntimacy("d1", 12, "2024-01-01", 3)
        dao.updateEmotion("d1", "happy", 99L)
        val d1 = dao.getDollByIdSync("d1")!!
        assertEquals(12, d1.intimacy)
        assertEquals("2024-01-01", d1.intimacyLastUpdateDate)
        assertEquals(3, d1.intimacyTodayEarned)
        assertEquals("happy", d1.emotion)
        assertEquals(99L, d1.emotionLastUpdateTime)
        dao.deleteDoll(d1)
        assertEquals(1, dao.getDollCountSync())
    }

    @Test
    fun messagesUseTheEntityColumns() = runBlocking {
        val dao = db.messageDao()
        dao.insertMessage(Message(id = "m1", dollId = "d1", content = "hi", isUser = true, timestamp = 1))
        dao.insertMessage(Message(id = "m2", dollId = "d1", content = "pic", isUser = false, timestamp = 2, messageType = MessageType.IMAGE))
        dao.insertMessage(Message(id = "m3", dollId = "d1", content = "choose", isUser = false, timestamp = 3, actionsJson = "[]"))
        assertEquals(listOf("m2"), dao.getRecentImageMessages("d1").map { it.id })
        assertEquals("m3", dao.getLastUnconfirmedDollMessageWithActions("d1")?.id)
        dao.confirmMessage("m3", "A", 7L)
        val confirmed = dao.getMessageById("m3")!!
        assertTrue(confirmed.isConfirmed)
        assertEquals("A", confirmed.confirmedSelection)
        assertEquals(7L, confirmed.confirmedAt)
        assertNull(dao.getLastUnconfirmedDollMessageWithActions("d1"))
        assertEquals(listOf("m2", "m3"), dao.getRecentMessagesByDollId("d1", 2).map { it.id })
        assertEquals(1, dao.getLastMessagesForAllSessions().first().size)
    }

    @Test
    fun tasksCountRewardsFromTheirDefinitions() = runBlocking {
        val dao = db.taskDao()
        dao.insertTaskDefinitions(listOf(
            TaskDefinition("daily_login", "登录", "", 5, TaskType.DAILY, 1, 1, "login"),
            TaskDefinition("chat", "聊天", "", 10, TaskType.DAILY, 3, 0, "chat"),
            TaskDefinition("off", "停用", "", 1, TaskType.ONETIME, 1, 2, "x", isActive = false)
        ))
        assertEquals(listOf("chat", "daily_login"), dao.getAllTaskDefinitions().map { it.taskId })
        assertEquals(2, dao.getTotalTaskCount())
        dao.insertUserTask(UserTask(id = "u1", userId = "7", taskId = "daily_login"))
        dao.insertUserTask(UserTask(id = "u2", userId = "7", taskId = "chat"))
        dao.updateTaskStatus("7", "daily_login", TaskStatus.COMPLETED, 1000L)
        dao.updateTaskProgress("7", "chat", 3, TaskStatus.COMPLETED, 500L)
        assertEquals(15, dao.getTotalReward("7"))
        assertEquals(5, dao.getTodayReward("7", 900L))
        assertEquals(2, dao.getCompletedTaskCount("7"))
        dao.claimTask("7", "chat", 2000L)
        assertEquals(TaskStatus.CLAIMED, dao.getUserTask("7", "chat")?.status)
        dao.resetDailyTasks("7")
        assertEquals(setOf(TaskStatus.PENDING), dao.getUserTasks("7").map { it.status }.toSet())
        dao.insertProgressLog(TaskProgressLog(userId = "7", actionType = ActionType.CHAT, date = "2024-01-01"))
        assertEquals(1, dao.getActionCount("7", ActionType.CHAT, "2024-01-01"))
        assertEquals(0, dao.getTotalActionCount("7", ActionType.LOGIN))
    }

    @Test
    fun playerGoalsLiveInPlayerGoals() = runBlocking {
        val dao = db.playerGoalDao()
        dao.insertGoal(PlayerGoal(id = "g1", storyId = "s1", title = "称王", description = "",
            goalType = GoalType.MAIN, goalCategory = GoalCategory.EMPIRE))
        dao.updateProgress("g1", 40, 5L)
        dao.updateStatus("g1", GoalStatus.COMPLETED, 6L)
        val goal = dao.getGoalById("g1")!!
        assertEquals(40, goal.progress)
        assertEquals(6L, goal.updatedAt)
        assertEquals(listOf("g1"), dao.getGoalsByCategory("s1", GoalCategory.EMPIRE).map { it.id })
        assertEquals("g1", dao.getMainGoal("s1")?.id)
        assertEquals(40f, dao.getAverageProgress("s1")!!, 0f)
    }

    @Test
    fun dndTablesFollowTheCheckedInSql() = runBlocking {
        db.dndStoryDao().insertStory(DndStory(id = "s1", dollId = "d1", userId = "7", title = "T",
            storyScript = null, currentChapter = null, storyState = "INIT", worldBibleJson = null, storyArcJson = null))
        db.dndStoryDao().updateGameTime("s1", 3600L, "第一天", 10L)
        assertEquals(3600L, db.dndStoryDao().getStoryById("s1")?.gameTimeSeconds)
        assertEquals("s1", db.dndStoryDao().getLatestActiveStory("d1")?.id)
        db.dndStoryDao().deactivateStory("s1", 11L)
        assertNull(db.dndStoryDao().getLatestActiveStory("d1"))

        val characters = db.dndCharacterDao()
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
        characters.insertCharacter(hero.copy(id = "c2", characterType = "npc", name = "B"))
        characters.updateHP("c1", 5, 1L)
        val stored = characters.getPlayerCharacter("s1")!!
        assertEquals(5, stored.currentHp)
        assertEquals(listOf("poisoned"), stored.conditions)
        assertEquals(1, characters.getNPCCountByStory("s1"))

        db.dndForeshadowingDao().insertForeshadowing(DndForeshadowing(id = "f1", storyId = "s1", description = "古剑",
            plantedIn = null, plantedScene = null, intendedPayoff = null, possiblePayoffsJson = null, payoffChapter = null,
            relatedNPCsJson = null, relatedItemsJson = null, actualPayoff = null, payoffScene = null, payoffTime = null))
        assertEquals(1, db.dndForeshadowingDao().getActiveForeshadowingCount("s1"))
        db.dndForeshadowingDao().markAsRecalled("f1", "出鞘", "终章", 9L)
        assertEquals(1, db.dndForeshadowingDao().getRecalledForeshadowingCount("s1"))

        db.dndSessionLogDao().insertSessionLog(DndSessionLog(id = "l1", storyId = "s1", sessionNumber = 1,
            realTimestamp = 1L, gameTime = "第一天", gameTimestamp = 0L, eventsJson = "[\"fight\"]",
            diceRollsJson = null, playerChoicesJson = null, summary = "开局"))
        assertEquals(1, db.dndSessionLogDao().getMaxSessionNumber("s1"))
        assertEquals(1, db.dndSessionLogDao().searchSessionLogsByEvent("s1", "fight").size)

        db.dndTimeEventDao().insertTimeEvent(DndTimeEvent(id = "e1", storyId = "s1", realTimestamp = 1L,
            gameTimestamp = 600L, previousGameTime = 0L, timePassedSeconds = 600, triggerAction = "休息",
            timeDescription = null, narrativeImpact = null, npcMovementJson = null, worldChangesJson = null,
            triggeredEventsJson = null))
        assertEquals(600L, db.dndTimeEventDao().getTotalTimePassed("s1"))
        assertNotNull(db.dndTimeEventDao().getLastTimeEvent("s1"))
    }

    @Test
    fun migration24To25AddsOnlyTheMissingColumns() {
        val config = SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication())
            .name(null)
            .callback(object : SupportSQLiteOpenHelper.Callback(24) {
                override fun onCreate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE dnd_stories (id TEXT PRIMARY KEY NOT NULL, title TEXT NOT NULL, dollRole TEXT)")
                    db.execSQL("CREATE TABLE dnd_characters (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL)")
                    db.execSQL("INSERT INTO dnd_characters (id, name) VALUES ('c1', 'A')")
                }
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
            sqlDb.query("SELECT speed, xp FROM dnd_characters WHERE id = 'c1'").use { c ->
                assertTrue(c.moveToFirst())
                assertEquals(30, c.getInt(0))
                assertEquals(0, c.getInt(1))
            }
        }
    }

    @Test
    fun userDatabaseManagerOpensOneFilePerUser() = runBlocking {
        val manager = UserDatabaseManager(RuntimeEnvironment.getApplication())
        val first = manager.getDatabase("42")
        first.dollDao().insertDoll(Doll(id = "d1", name = "小鹿"))
        assertTrue(first === manager.getDatabase("42"))
        manager.switchUser("42", "43")
        assertEquals("小鹿", manager.getDatabase("42").dollDao().getDollByIdSync("d1")?.name)
        manager.deleteUserDatabase("42")
        assertEquals(0, manager.getDatabase("42").dollDao().getDollCountSync())
        manager.closeAllDatabases()
    }
}
