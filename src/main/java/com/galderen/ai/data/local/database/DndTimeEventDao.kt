/*
 * Room DAO for dnd_time_events, where each event belongs to a story and sits at an in-game
 * gameTimestamp with a timePassedSeconds length. Reads order by game time, not by insertion. In
 * searchTimeEvents, % and _ in the keyword act as LIKE wildcards.
 */
package com.galderen.ai.data.local.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galderen.ai.data.local.entity.DndTimeEvent

import kotlinx.coroutines.flow.Flow

/**
 * DnD时间事件 DAO
 */
@Dao
interface DndTimeEventDao {
    
    /**
     * Replaces the stored event when the id already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTimeEvent(event: DndTimeEvent)
    
    /**
     * The whole list goes in within one transaction, with the same replace-by-id rule.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTimeEvents(events: List<DndTimeEvent>)
    
    /**
     * Earliest game time first.
     */
    @Query("SELECT * FROM dnd_time_events WHERE storyId = :storyId ORDER BY gameTimestamp ASC")
    fun getTimeEventsByStory(storyId: String): Flow<List<DndTimeEvent>>
    
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM dnd_time_events WHERE id = :eventId")
    suspend fun getTimeEventById(eventId: String): DndTimeEvent?
    
    @Query("SELECT * FROM dnd_time_events WHERE storyId = :storyId ORDER BY gameTimestamp DESC LIMIT :limit")
    suspend fun getRecentTimeEvents(storyId: String, limit: Int): List<DndTimeEvent>
    
    /**
     * Range is on gameTimestamp, both ends inclusive, returned in game-time order.
     */
    @Query("SELECT * FROM dnd_time_events WHERE storyId = :storyId AND gameTimestamp BETWEEN :startTime AND :endTime ORDER BY gameTimestamp ASC")
    suspend fun getTimeEventsInRange(storyId: String, startTime: Long, endTime: Long): List<DndTimeEvent>
    
    /**
     * Returns the latest event by game time; when two events share a gameTimestamp, either one may
     * come back.
     */
    @Query("SELECT * FROM dnd_time_events WHERE storyId = :storyId ORDER BY gameTimestamp DESC LIMIT 1")
    suspend fun getLastTimeEvent(storyId: String): DndTimeEvent?
    
    @Query("SELECT COUNT(*) FROM dnd_time_events WHERE storyId = :storyId")
    suspend fun getTimeEventCount(storyId: String): Int
    
    /**
     * SUM over no rows is NULL, so a story without events gives null, not 0. Events of 60 and 300
     * seconds give 360.
     */
    @Query("SELECT SUM(timePassedSeconds) FROM dnd_time_events WHERE storyId = :storyId")
    suspend fun getTotalTimePassed(storyId: String): Long?
    
    @Query("DELETE FROM dnd_time_events WHERE id = :eventId")
    suspend fun deleteTimeEvent(eventId: String)
    
    /**
     * Removes every time event of the story.
     */
    @Query("DELETE FROM dnd_time_events WHERE storyId = :storyId")
    suspend fun deleteTimeEventsByStory(storyId: String)
    
    /**
     * Substring match on triggerAction; % and _ in the keyword act as wildcards.
     */
    @Query("SELECT * FROM dnd_time_events WHERE storyId = :storyId AND triggerAction LIKE '%' || :keyword || '%' ORDER BY gameTimestamp DESC")
    suspend fun searchTimeEvents(storyId: String, keyword: String): List<DndTimeEvent>
}
