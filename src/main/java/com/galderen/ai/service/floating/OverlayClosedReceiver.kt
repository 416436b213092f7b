/*
 * Handles two broadcasts for FloatingWindowService. OVERLAY_CLOSED re-posts the foreground
 * notification under id 1001. ACTION_SUBTITLE_HIDDEN lets the service end its touch cooldown.
 * ActivityStateReceiver also handles OVERLAY_CLOSED, so when both receivers are registered, each
 * one runs its own steps.
 */
package com.galderen.ai.service.floating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BroadcastReceiver for overlay closed and subtitle hidden events.
 */
internal class OverlayClosedReceiver(
    private val floatingWindowService: FloatingWindowService
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "com.galderen.ai.OVERLAY_CLOSED" -> {
                android.util.Log.d("FloatingWindow", "Overlay closed broadcast received")
                // Re-post the foreground notification
                floatingWindowService.startForeground(
                    1001,
                    floatingWindowService.createNotification()
                )
            }

            "com.galderen.ai.ACTION_SUBTITLE_HIDDEN" -> {
                android.util.Log.d("FloatingWindow", "Subtitle hidden, releasing touch cooldown")
                // The service decides whether a touch response is pending; this call only signals.
                floatingWindowService.notifyTouchResponseCompleteIfNeeded()
            }
        }
    }
}
