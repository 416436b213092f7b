package com.galderen.ai.data.local.entity

import java.util.UUID

/**
 * The two clock defaults are read separately and may differ slightly. claimedAt and expiresAt stay
 * null unless set.
 */
data class UserTask(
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
