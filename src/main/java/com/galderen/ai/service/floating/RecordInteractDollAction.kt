/*
 * Records an INTERACT_DOLL task action for the signed-in user, tagging it with the current doll id
 * as metadata.
 */
package com.galderen.ai.service.floating

import android.util.Log
import com.galderen.ai.data.local.entity.ActionType
import kotlinx.coroutines.flow.first

/**
 * 记录与娃娃交互任务
 */
internal suspend fun FloatingWindowService.recordInteractDollAction() {
    try {
        // first() suspends until authSession emits once. A missing userPreferences leaves the
        // session null, which the guard below rejects.
        val currentSession = userPreferences?.authSession?.first()
        val userId = currentSession?.userId
        val repository = taskRepository
        val dollId = currentDollId

        // A userId of -1 counts as no user. Any missing piece logs a warning and skips recording
        // rather than throwing.
        if (userId == null || userId == -1 || repository == null || dollId == null) {
            Log.w("FloatingWindow", "[TASK] Cannot record INTERACT_DOLL action: userId=$userId, taskRepository=${repository != null}, dollId=$dollId")
            return
        }

        val metadata = mapOf("dollId" to dollId)
        repository.recordAction(
            userId = userId,
            actionType = ActionType.INTERACT_DOLL,
            params = metadata
        )
        Log.d("FloatingWindow", "[TASK] Recorded INTERACT_DOLL action for user $userId, dollId: $dollId")
    } catch (e: Exception) {
        Log.e("FloatingWindow", "[TASK] Failed to record INTERACT_DOLL action: ${e.message}")
    }
}
