/*
 * Reads the first authSession value and records a VOICE_CHAT action for that user through
 * taskRepository, logging every outcome instead of throwing.
 */
package com.galderen.ai.service.floating

import android.util.Log

import com.galderen.ai.data.local.entity.ActionType

import kotlinx.coroutines.flow.first

/**
 * Record VOICE_CHAT user action through the task repository.
 */
internal suspend fun FloatingWindowService.recordVoiceChatAction() {
    try {
        // first() suspends until the flow emits; a null userPreferences yields a null session.
        val session = userPreferences?.authSession?.first()
        val userId = session?.userId
        val repository = taskRepository

        // -1 is treated as no signed-in user, so no write is made and only a warning is logged.
        if (userId != null && userId != -1 && repository != null) {
            repository.recordAction(userId, ActionType.VOICE_CHAT, null)
            Log.d("FloatingWindow", "[TASK] Recorded VOICE_CHAT action for user $userId")
        } else {
            Log.w("FloatingWindow", "[TASK] Cannot record VOICE_CHAT action: userId=$userId, taskRepository=${repository != null}")
        }
    } catch (e: Exception) {
        Log.e("FloatingWindow", "[TASK] Failed to record VOICE_CHAT action: ${e.message}")
    }
}
