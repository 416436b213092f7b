/*
 * Routes every message read, write and delete to the MessageDao of a per-user database. The DAO is
 * looked up again on each call from the current auth session's user id, and the class keeps no
 * other state. Suspend methods that return a Flow pick that database when they are called, not
 * when the flow is collected.
 */
package com.galderen.ai.data.repository

import com.galderen.ai.data.local.database.MessageDao
import com.galderen.ai.data.local.database.UserDatabaseManager
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.Message
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

@Singleton
class MessageRepositoryImpl @Inject constructor(
    private val userDatabaseManager: UserDatabaseManager,
    private val userPreferences: UserPreferences,
) : MessageRepository {

    // Messages live in a per-user database chosen by the current session's user id.
    private suspend fun getMessageDao(): MessageDao {
        // first() takes the current session value, suspending until the preferences flow emits at
        // least once.
        val authSession = userPreferences.authSession.first()
        return userDatabaseManager.getDatabase(authSession.userId.toString()).messageDao()
    }

    /**
     * This method is not suspend, so the DAO lookup is wrapped in flow {} and runs only at
     * collection. flowOn(Dispatchers.IO) moves the session read and lookup onto IO. Each
     * collection reads the user id once, and that collection keeps the database it picked even if
     * the session later changes.
     */
    override fun getMessagesByDollId(dollId: String): Flow<List<Message>> = flow { emitAll(getMessageDao().getMessagesByDollId(dollId)) }.flowOn(Dispatchers.IO)

    override suspend fun insertMessage(message: Message) { getMessageDao().insertMessage(message) }

    override suspend fun deleteMessagesByDollId(dollId: String) { getMessageDao().deleteMessagesByDollId(dollId) }

    override suspend fun deleteMessageById(messageId: String) { getMessageDao().deleteMessageById(messageId) }

    override suspend fun getLastMessageByDollId(dollId: String): Message? = getMessageDao().getLastMessageByDollId(dollId)

    /**
     * Unlike getMessagesByDollId, the DAO is resolved when this method is called. The returned
     * flow stays tied to that user's database.
     */
    override suspend fun getLastMessagesForAllSessions(): Flow<List<Message>> = getMessageDao().getLastMessagesForAllSessions()

    override suspend fun getMessageCountByDollId(dollId: String): Int = getMessageDao().getMessageCountByDollId(dollId)

    override suspend fun searchMessages(
        dollId: String,
        keyword: String,
    ): Flow<List<Message>> = getMessageDao().searchMessages(dollId, keyword)

    override suspend fun deleteMessagesByIds(messageIds: List<String>) { getMessageDao().deleteMessagesByIds(messageIds) }

    override suspend fun getMessagesByDateRange(
        dollId: String,
        startTime: Long,
        endTime: Long,
    ): Flow<List<Message>> = getMessageDao().getMessagesByDateRange(dollId, startTime, endTime)

    override suspend fun confirmMessage(
        messageId: String,
        selection: String,
    ) { getMessageDao().confirmMessage(messageId, selection) }

    override suspend fun getMessageById(messageId: String): Message? = getMessageDao().getMessageById(messageId)

    override suspend fun getLastUnconfirmedDollMessageWithActions(dollId: String): Message? = getMessageDao().getLastUnconfirmedDollMessageWithActions(dollId)

    /**
     * limit is passed to the DAO unchanged. How many rows come back and in what order is up to the
     * DAO query.
     */
    override suspend fun getRecentMessagesByDollId(
        dollId: String,
        limit: Int,
    ): List<Message> = getMessageDao().getRecentMessagesByDollId(dollId, limit)

    override suspend fun getRecentImageMessages(
        dollId: String,
        limit: Int,
    ): List<Message> = getMessageDao().getRecentImageMessages(dollId, limit)
}
