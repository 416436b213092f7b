package com.galderen.ai.data.local.entity

// Событие обновления цели
data class GoalProgressEvent(
    val goalId: String,
    val goalTitle: String,
    val oldProgress: Int,
    val newProgress: Int,
    val message: String,
    val timestamp: Long = System.currentTimeMillis()
)
