/*
 * Reads the first authSession value and records a PET_HEAD action for that user through
 * taskRepository, logging every outcome instead of throwing.
 */
package com.galderen.ai.service.floating

import android.util.Log

import com.galderen.ai.data.local.entity.ActionType

import kotlinx.coroutines.flow.first

/**
 * Record PET_HEAD user action through the task repository.
 */
internal suspend fun FloatingWindowService.recordPetHeadAction() {
    try {
        // first() suspends until the flow emits; a null userPreferences yields a null session.
        val session = userPreferences?.authSession?.first()
        val userId = session?.userId
        val repository = taskRepository

        // -1 is treated as no signed-in user, so no write is made and only a warning is logged.
        if (userId != null && userId != -1 && repository != null) {
            repository.recordAction(userId, ActionType.PET_HEAD, null)
            Log.d("FloatingWindow", "[TASK] Recorded PET_HEAD action for user $userId")
        } else {
            Log.w("FloatingWindow", "[TASK] Cannot record PET_HEAD action: userId=$userId, taskRepository=${repository != null}")
        }
    } catch (e: Exception) {
        Log.e("FloatingWindow", "[TASK] Failed to record PET_HEAD action: ${e.message}")
    }
}
