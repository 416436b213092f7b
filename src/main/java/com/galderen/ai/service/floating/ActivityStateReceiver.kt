/*
 * Routes broadcast actions to the FloatingWindowService it was built with, keeping no state of its
 * own and writing only to service fields. Closing the overlay stops voice playback, clears
 * isOverlayShowing, hides the input container and shrinks the small window to 100 dp square.
 * OVERLAY_SHOWN sets the flag back to true. Pause and keep-alive requests re-assert foreground
 * state, a death notice restarts KeepAliveService, and the close-complete and hide-loading actions
 * hand off to the service.
 */
package com.galderen.ai.service.floating

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.WindowManager

/**
 * BroadcastReceiver for activity state changes.
 * Handles overlay close/show, activity pause/resume, keep-alive, loading overlay and service death events.
 */
internal class ActivityStateReceiver(
    private val floatingWindowService: FloatingWindowService
) : BroadcastReceiver() {
    
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or an unlisted action matches no branch, so nothing happens.
        when (intent?.action) {
            "com.galderen.ai.OVERLAY_CLOSED" -> {
                android.util.Log.d("FloatingWindow", "Received OVERLAY_CLOSED in activityStateReceiver")
                // Stop all voice playback when overlay is closed
                android.util.Log.d("FloatingWindow", "Stopping all voice playback when overlay closed")
                floatingWindowService.stopVoicePlayback()
                // This flag is cleared here and set again only by the OVERLAY_SHOWN branch below.
                floatingWindowService.isOverlayShowing = false
                
                // Step 1: Hide input container first
                floatingWindowService.hideInputContainer()
                
                // Step 2: Dynamically resize small window to small (just avatar)
                // Small window should be 100x100 to only show avatar
                val smallWindowView = floatingWindowService.smallWindowView
                // If the small window was never created, only the playback, flag and
                // input-container steps take effect.
                if (smallWindowView != null) {
                    // The cast requires that the view was added through the window manager with
                    // WindowManager.LayoutParams.
                    val layoutParams = smallWindowView.layoutParams as WindowManager.LayoutParams
                    layoutParams.width = floatingWindowService.dpToPx(100)
                    layoutParams.height = floatingWindowService.dpToPx(100)
                    // If windowManager is null, the safe call skips the resize, but the log line
                    // below still prints.
                    floatingWindowService.windowManager?.updateViewLayout(smallWindowView, layoutParams)
                    android.util.Log.d("FloatingWindow", "Small window resized to 100x100 (avatar only)")
                }
            }
            "com.galderen.ai.ACTION_ACTIVITY_RESUMED" -> {
                android.util.Log.d("FloatingWindow", "Activity resumed")
                // No action needed - service continues running
            }
            "com.galderen.ai.ACTION_ACTIVITY_PAUSED" -> {
                // Pause does more than keep-alive, because it also raises process priority.
                android.util.Log.d("FloatingWindow", "Activity paused, ensuring service stays alive")
                // Ensure foreground service is active
                floatingWindowService.ensureForeground()
                // Boost process priority
                floatingWindowService.boostPriority()
            }
            "com.galderen.ai.ACTION_KEEP_ALIVE" -> {
                android.util.Log.d("FloatingWindow", "Received keep alive request")
                floatingWindowService.ensureForeground()
            }
            "com.galderen.ai.FLOATING_SERVICE_DIED" -> {
                android.util.Log.w("FloatingWindow", "KeepAliveService died, restarting it")
                // The service itself is passed as the Context for starting KeepAliveService.
                KeepAliveService.start(floatingWindowService)
            }
            "com.galderen.ai.OVERLAY_SHOWN" -> {
                android.util.Log.d("FloatingWindow", "Received OVERLAY_SHOWN in activityStateReceiver")
                floatingWindowService.isOverlayShowing = true
            }
            "com.galderen.ai.CLOSE_FLOATING_COMPLETE" -> {
                android.util.Log.d("FloatingWindow", "Received CLOSE_FLOATING_COMPLETE, stopping service and closing switch")
                floatingWindowService.stopFloatingWindowAndCloseSwitch()
            }
            "com.galderen.ai.HIDE_LOADING_OVERLAY" -> {
                android.util.Log.d("FloatingWindow", "Hiding loading overlay")
                floatingWindowService.hideLoadingOverlay()
            }
        }
    }
}
