package com.galderen.ai.data.local.entity

import java.util.UUID

/**
 * id and timestamp get fresh values for each instance unless passed in, and count defaults to one.
 */
data class TaskProgressLog(
    val id: String = UUID.randomUUID().toString(),
    val userId: String,
    val actionType: ActionType,
    val count: Int = 1,
    val date: String,
    val timestamp: Long = System.currentTimeMillis()
)
