/*
 * Opens the Unity overlay for the current doll after reloading its record from the repository on
 * the IO dispatcher, so that currentDoll reflects stored changes such as chatModel. It builds a
 * pipe-separated model descriptor: "upload|cachedPath|name" for uploaded VRM dolls, otherwise
 * "builtin|prefab|name". It then starts the Unity init protection window before launching. If a
 * preview overlay is running, that overlay is closed first and the launch waits 300 ms. Any
 * exception falls back to a builtin launch.
 */
package com.galderen.ai.service.floating

import android.util.Log
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.unity.UnityOverlayActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * toggleOverlay 的协程版本，从数据库重新加载 doll 数据（确保 chatModel 是最新的）
 */
internal suspend fun FloatingWindowService.toggleOverlayCoroutine(prefabName: String, dollName: String) {
    try {
        var freshDoll: Doll? = null
        val dollId = currentDollId
        if (dollId != null) {
            // first() takes one emission of the doll Flow, so this call returns instead of
            // collecting updates.
            freshDoll = withContext(Dispatchers.IO) {
                dollRepository?.getDollById(dollId)?.first()
            }
            if (freshDoll != null) {
                currentDoll = freshDoll
                Log.d("FloatingWindow", "[toggleOverlay] Refreshed doll data from DB: ${freshDoll.name}, chatModel: ${freshDoll.chatModel}")
            }
        }
        val chatModel = currentDoll?.chatModel ?: "auto"
        Log.d("FloatingWindow", "[toggleOverlay] Opening overlay with chatModel: $chatModel")

        // Only the freshly loaded doll is checked, so a null dollId or a missing record yields the
        // builtin descriptor.
        val modelInfo = if (freshDoll?.model3DType == "upload" && !freshDoll.vrmFilePath.isNullOrEmpty()) {
            val freshCachedPath = copyVrmToCacheIfNeeded(freshDoll.vrmFilePath)
            "upload|$freshCachedPath|${freshDoll.name}"
        } else {
            "builtin|$prefabName|$dollName"
        }
        Log.d("FloatingWindow", "[toggleOverlay] ModelInfo: $modelInfo")

        // The timestamp is set before the launch, so the UNITY_INIT_PROTECT_MS window is measured
        // from here.
        unityInitializing = true
        unityInitStartTime = System.currentTimeMillis()
        Log.d("FloatingWindow", "[PROTECT] 开始打开大悬浮窗，设置初始化保护 ${UNITY_INIT_PROTECT_MS}ms")

        if (UnityOverlayActivity.isRunning() && UnityOverlayActivity.isPreviewMode()) {
            Log.d("FloatingWindow", "Currently in preview mode, closing preview first")
            UnityOverlayActivity.close(this)
            // currentDollId is read when the delayed block runs, 300 ms later, not at posting
            // time.
            handler.postDelayed({
                UnityOverlayActivity.startWithModelInfo(this, currentDollId ?: "", dollName, modelInfo)
                isOverlayShowing = true
                Log.d("FloatingWindow", "Overlay state updated: isOverlayShowing = true")
                ensureForeground()
                boostPriority()
            }, 300)
        } else {
            UnityOverlayActivity.startWithModelInfo(this, currentDollId ?: "", dollName, modelInfo)
            isOverlayShowing = true
            Log.d("FloatingWindow", "Overlay state updated: isOverlayShowing = true")
            ensureForeground()
            boostPriority()
        }
    } catch (e: Exception) {
        Log.e("FloatingWindow", "[toggleOverlay] Error refreshing doll data", e)
        val chatModel = currentDoll?.chatModel ?: "auto"
        // The fallback always uses the builtin descriptor and does not check for preview mode.
        val modelInfo = "builtin|$prefabName|$dollName"
        unityInitializing = true
        unityInitStartTime = System.currentTimeMillis()
        UnityOverlayActivity.startWithModelInfo(this, currentDollId ?: "", dollName, modelInfo)
        isOverlayShowing = true
        ensureForeground()
        boostPriority()
    }
}
