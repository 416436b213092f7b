/*
 * Room row in task_progress_logs; id defaults to a random UUID, timestamp to current epoch
 * milliseconds, and count to 1.
 */
package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "task_progress_logs")
data class TaskProgressLog(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val actionType: ActionType,
    val count: Int = 1,
    val date: String,
    val timestamp: Long = System.currentTimeMillis()
)
