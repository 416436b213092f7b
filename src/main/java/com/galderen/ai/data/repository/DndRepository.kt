/*
 * Gathers and deletes all data for one story in the signed-in user's own database. Each DAO getter
 * reads the current auth session and asks UserDatabaseManager for that user's database, so every
 * call uses whoever is signed in at that moment. deleteStoryCompletely removes characters, time
 * events, foreshadowings and session logs before the story itself. getStoryCompleteData builds one
 * snapshot from the two repositories and three DAO flows.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.local.database.AppDatabase
import com.galderen.ai.data.local.database.DndCharacterDao
import com.galderen.ai.data.local.database.DndForeshadowingDao
import com.galderen.ai.data.local.database.DndSessionLogDao
import com.galderen.ai.data.local.database.DndStoryDao
import com.galderen.ai.data.local.database.DndTimeEventDao
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.UserPreferences
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class DndRepository @Inject constructor(
    private val userDatabaseManager: UserDatabaseManager,
    private val userPreferences: UserPreferences,
    val storyRepository: DndStoryRepository,
    val characterRepository: DndCharacterRepository
) {

    // Resolves a DAO from the database of the currently signed-in user.
    private suspend fun <T> getDao(daoProvider: (AppDatabase) -> T): T {
        // first() takes only the current session value and suspends until one is emitted.
        val authSession = userPreferences.authSession.first()
        val userId = authSession.userId.toString()
        val database = userDatabaseManager.getDatabase(userId)
        return daoProvider(database)
    }

    suspend fun getStoryDao(): DndStoryDao = getDao { it.dndStoryDao() }
    suspend fun getCharacterDao(): DndCharacterDao = getDao { it.dndCharacterDao() }
    suspend fun getTimeEventDao(): DndTimeEventDao = getDao { it.dndTimeEventDao() }
    suspend fun getForeshadowingDao(): DndForeshadowingDao = getDao { it.dndForeshadowingDao() }
    suspend fun getSessionLogDao(): DndSessionLogDao = getDao { it.dndSessionLogDao() }

    /**
     * The session is read once per DAO. The deletes run one after another, so if one throws, the
     * earlier ones stay done.
     */
    suspend fun deleteStoryCompletely(storyId: String) {
        val characterDao = getCharacterDao()
        val timeEventDao = getTimeEventDao()
        val foreshadowingDao = getForeshadowingDao()
        val sessionLogDao = getSessionLogDao()
        val storyDao = getStoryDao()

        characterDao.deleteCharactersByStoryId(storyId)
        timeEventDao.deleteTimeEventsByStory(storyId)
        foreshadowingDao.deleteForeshadowingsByStory(storyId)
        sessionLogDao.deleteSessionLogsByStory(storyId)
        // The story row is deleted last, after all records that carry its id.
        storyDao.deleteStory(storyId)
    }

    /**
     * Returns null if the story is missing, before any other reads. Otherwise each list is a
     * single first() read of its flow, so later changes do not show up.
     */
    suspend fun getStoryCompleteData(storyId: String): StoryCompleteData? {
        val story = storyRepository.getStoryById(storyId)
            ?: return null

        val characters = characterRepository.getCharactersByStory(storyId)

        val timeEventDao = getTimeEventDao()
        val timeEvents = timeEventDao.getTimeEventsByStory(storyId).first()

        val foreshadowingDao = getForeshadowingDao()
        val foreshadowings = foreshadowingDao.getForeshadowingsByStory(storyId).first()

        val sessionLogDao = getSessionLogDao()
        val sessionLogs = sessionLogDao.getSessionLogsByStory(storyId).first()

        return StoryCompleteData(
            story = story,
            characters = characters,
            timeEvents = timeEvents,
            foreshadowings = foreshadowings,
            sessionLogs = sessionLogs
        )
    }
}
