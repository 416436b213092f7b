/*
 * Ties a user to a task with a count, a status and four nullable timestamps.
 */
package com.galderen.ai.data.remote.api

data class UserTaskDto(
    val id: String,
    val userId: Int,
    val taskId: String,
    val currentCount: Int,
    val status: String,
    val claimedAt: Long?,
    val createdAt: Long?,
    val updatedAt: Long?,
    val expiresAt: Long?
)
