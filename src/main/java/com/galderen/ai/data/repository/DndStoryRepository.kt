/*
 * Reads and writes story records in a per-user database picked fresh on every call. Each public
 * method awaits the current auth session, opens the database keyed by that session's user id as a
 * string, and hands one call to its story DAO. No session or DAO is cached between calls, so after
 * a user switch later calls reach the new user's data.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.local.database.DndStoryDao
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.DndStory
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

@Singleton
class DndStoryRepository @Inject constructor(
    private val userDatabaseManager: UserDatabaseManager,
    private val userPreferences: UserPreferences
) {

    private suspend fun getStoryDao(): DndStoryDao {
        // first() suspends until the session flow emits, so every repository call waits for a
        // session to exist.
        val session = userPreferences.authSession.first()
        return userDatabaseManager.getDatabase(session.userId.toString()).dndStoryDao()
    }

    suspend fun createStory(story: DndStory) {
        val dao = getStoryDao()
        dao.insertStory(story)
    }

    suspend fun updateStory(story: DndStory) {
        val dao = getStoryDao()
        // updatedAt is overwritten with the current epoch milliseconds, so any timestamp the
        // caller set is ignored; copy leaves the passed object unchanged.
        dao.updateStory(story.copy(updatedAt = System.currentTimeMillis()))
    }

    suspend fun deleteStory(storyId: String) {
        val dao = getStoryDao()
        dao.deleteStory(storyId)
    }

    suspend fun getStoryById(storyId: String): DndStory? {
        val dao = getStoryDao()
        return dao.getStoryById(storyId)
    }

    // Emits a single snapshot of the stories, not ongoing updates.
    fun getStoriesByDollId(dollId: String): Flow<List<DndStory>> {
        // The DAO is resolved when the flow is collected, not when this function runs, so the
        // session at collection time decides whose stories come back.
        return flow {
            val dao = getStoryDao()
            emit(dao.getStoriesByDollId(dollId).first())
        }
    }

    suspend fun getActiveStoryByDollId(dollId: String): DndStory? {
        val dao = getStoryDao()
        return dao.getActiveStoryByDollId(dollId)
    }

    suspend fun hasActiveStory(dollId: String): Boolean {
        // True when the lookup finds an active story for this doll; it fetches the whole row just
        // to test for null.
        return getActiveStoryByDollId(dollId) != null
    }

    suspend fun deactivateStory(storyId: String) {
        val dao = getStoryDao()
        dao.deactivateStory(storyId)
    }

    suspend fun activateStory(storyId: String) {
        val dao = getStoryDao()
        dao.activateStory(storyId)
    }

    suspend fun updateGameTime(storyId: String, gameTimeSeconds: Long, displayTime: String) {
        val dao = getStoryDao()
        dao.updateGameTime(storyId, gameTimeSeconds, displayTime)
    }

    suspend fun updateStoryState(storyId: String, state: String) {
        val dao = getStoryDao()
        dao.updateStoryState(storyId, state)
    }

    suspend fun getStoryCountByDollId(dollId: String): Int {
        val dao = getStoryDao()
        return dao.getStoryCountByDollId(dollId)
    }

    suspend fun getLatestActiveStory(dollId: String): DndStory? {
        val dao = getStoryDao()
        return dao.getLatestActiveStory(dollId)
    }
}
