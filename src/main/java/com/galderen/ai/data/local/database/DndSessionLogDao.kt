/*
 * Room DAO for dnd_session_logs, where each log belongs to a story and carries a sessionNumber, an
 * in-game gameTimestamp and a real-world realTimestamp. Most reads order by sessionNumber. The
 * keyword searches are plain LIKE substring matches, newest session first.
 */
package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galderen.ai.data.local.entity.DndSessionLog

import kotlinx.coroutines.flow.Flow

/**
 * DnD会话日志 DAO
 */
@Dao
interface DndSessionLogDao {
    
    /**
     * Replaces the stored log when the id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSessionLog(log: DndSessionLog)
    
    /**
     * The whole list goes in within one transaction, with the same replace-by-id rule.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSessionLogs(logs: List<DndSessionLog>)
    
    /**
     * Earliest session first.
     */
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId ORDER BY sessionNumber ASC")
    fun getSessionLogsByStory(storyId: String): Flow<List<DndSessionLog>>
    
    @Query("SELECT * FROM dnd_session_logs WHERE id = :logId")
    suspend fun getSessionLogById(logId: String): DndSessionLog?
    
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId AND sessionNumber = :sessionNumber LIMIT 1")
    suspend fun getSessionLogByNumber(storyId: String, sessionNumber: Int): DndSessionLog?
    
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId ORDER BY sessionNumber DESC LIMIT :limit")
    suspend fun getRecentSessionLogs(storyId: String, limit: Int): List<DndSessionLog>
    
    /**
     * beforeSession is inclusive: with beforeSession = 5, sessions 1 through 5 come back, oldest
     * first.
     */
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId AND sessionNumber <= :beforeSession ORDER BY sessionNumber ASC")
    suspend fun getSessionLogsForArchiving(storyId: String, beforeSession: Int): List<DndSessionLog>
    
    /**
     * Filters on in-game time with both ends inclusive, but orders the result by sessionNumber,
     * not by gameTimestamp.
     */
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId AND gameTimestamp BETWEEN :startGameTime AND :endGameTime ORDER BY sessionNumber ASC")
    suspend fun getSessionLogsInGameTimeRange(storyId: String, startGameTime: Long, endGameTime: Long): List<DndSessionLog>
    
    /**
     * Filters by realTimestamp (real-world time), not by in-game time; both ends inclusive.
     */
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId AND realTimestamp BETWEEN :startTime AND :endTime ORDER BY sessionNumber ASC")
    suspend fun getSessionLogsInTimeRange(storyId: String, startTime: Long, endTime: Long): List<DndSessionLog>
    
    /**
     * Counts every log of the story.
     */
    @Query("SELECT COUNT(*) FROM dnd_session_logs WHERE storyId = :storyId")
    suspend fun getSessionLogCount(storyId: String): Int
    
    /**
     * Returns null when the story has no logs, because MAX over no rows is NULL. A caller
     * computing the next number gets (null ?: 0) + 1 = 1.
     */
    @Query("SELECT MAX(sessionNumber) FROM dnd_session_logs WHERE storyId = :storyId")
    suspend fun getMaxSessionNumber(storyId: String): Int?
    
    @Query("DELETE FROM dnd_session_logs WHERE id = :logId")
    suspend fun deleteSessionLog(logId: String)
    
    /**
     * Removes every log of the story.
     */
    @Query("DELETE FROM dnd_session_logs WHERE storyId = :storyId")
    suspend fun deleteSessionLogsByStory(storyId: String)
    
    /**
     * Returns the same row as getRecentSessionLogs(storyId, 1).
     */
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId ORDER BY sessionNumber DESC LIMIT 1")
    suspend fun getLatestSessionLog(storyId: String): DndSessionLog?
    
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId AND summary LIKE '%' || :keyword || '%' ORDER BY sessionNumber DESC")
    suspend fun searchSessionLogs(storyId: String, keyword: String): List<DndSessionLog>
    
    /**
     * Matches against the raw JSON text, so keys and punctuation in eventsJson can match too, and
     * % or _ in the keyword act as wildcards.
     */
    @Query("SELECT * FROM dnd_session_logs WHERE storyId = :storyId AND eventsJson LIKE '%' || :eventKeyword || '%' ORDER BY sessionNumber DESC")
    suspend fun searchSessionLogsByEvent(storyId: String, eventKeyword: String): List<DndSessionLog>
}
