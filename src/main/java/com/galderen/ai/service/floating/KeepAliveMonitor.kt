package com.galderen.ai.service.floating

import android.util.Log

/** Periodically keeps the service in the foreground, checks process priority and restarts KeepAliveService if needed. Runs every 5 s. */
internal class KeepAliveMonitor(private val service: FloatingWindowService) : Runnable {
    override fun run() {
        try {
            service.ensureForeground()
            service.checkProcessPriority()
            // Priority is boosted only while the overlay is showing.
            if (service.isOverlayShowing) service.boostPriority()
            if (!KeepAliveService.isRunning()) {
                Log.w("FloatingWindow", "KeepAliveService is not running, restarting it")
                KeepAliveService.start(service)
            }
            Log.d("FloatingWindow", "Keep alive check passed, overlayShowing: ${service.isOverlayShowing}")
        } catch (e: Exception) {
            Log.e("FloatingWindow", "Error in keep alive monitor", e)
        }
        // Rescheduled after the try/catch, so a failing check never ends the 5 s loop. Each run
        // posts one follow-up.
        service.handler.postDelayed(this, 5000)
    }
}
