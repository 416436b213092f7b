/*
 * Starts the Unity overlay in interaction mode for the current doll, then marks it showing and
 * moves the service to the foreground with notification 1001. Before starting, it reloads the doll
 * on the IO dispatcher so the passed chat model is current. If that reload throws, the same start
 * runs with the cached doll.
 */
package com.galderen.ai.service.floating

import android.util.Log
import com.galderen.ai.unity.UnityOverlayActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FloatingWindowService.openOverlayWithDoll(dollModel: String, dollName: String) {
    var overlayStarted = false
    try {
        // Null with no current id, no repository or no stored doll; currentDoll then stays as it
        // was.
        val freshDoll = currentDollId?.let { dollId ->
            withContext(Dispatchers.IO) { refreshDollFromDb(dollId) }
        }
        if (freshDoll != null) {
            currentDoll = freshDoll
            Log.d("FloatingWindow", "[OPEN_OVERLAY] Refreshed doll data from DB: ${freshDoll.name}, chatModel: ${freshDoll.chatModel}")
        }

        val prefabName = FloatingWindowManager.getPrefabName(dollModel)
        // Falls back to "auto" when no doll is cached or its chatModel is null.
        val chatModel = currentDoll?.chatModel ?: "auto"
        Log.d("FloatingWindow", "Opening overlay with doll: $dollName, model: $dollModel, prefab: $prefabName, chatModel: $chatModel")
        UnityOverlayActivity.start(
            context = this,
            mode = "interaction",
            dollId = currentDollId ?: "",
            dollName = dollName,
            dollModel = prefabName,
            chatModel = chatModel
        )
        isOverlayShowing = true
        // Once the activity has started, a later failure is rethrown rather than starting it a
        // second time.
        overlayStarted = true
        startForeground(1001, createNotification())
    } catch (e: Exception) {
        // Cancellation is rethrown so it never triggers the fallback start.
        if (e is CancellationException || overlayStarted) throw e
        Log.e("FloatingWindow", "[OPEN_OVERLAY] Error refreshing doll data", e)
        val prefabName = FloatingWindowManager.getPrefabName(dollModel)
        val chatModel = currentDoll?.chatModel ?: "auto"
        UnityOverlayActivity.start(
            context = this,
            mode = "interaction",
            dollId = currentDollId ?: "",
            dollName = dollName,
            dollModel = prefabName,
            chatModel = chatModel
        )
        isOverlayShowing = true
        startForeground(1001, createNotification())
    }
}
