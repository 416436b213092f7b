/*
 * Room row in user_tasks tracking one user's progress on a task, starting at count 0 and PENDING.
 */
package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * claimedAt and expiresAt stay null unless set; createdAt and updatedAt each default to
 * construction time.
 */
@Entity(tableName = "user_tasks")
data class UserTask(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val taskId: String,
    val currentCount: Int = 0,
    val status: TaskStatus = TaskStatus.PENDING,
    val claimedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long? = null
)
