/*
 * Adds one intimacy point, tagged "voice", to the active doll through the service's intimacy
 * service, and skips the call when that service is null.
 */
package com.galderen.ai.service.floating

import android.util.Log

internal class PerformBackendTurnIntimacy(
    private val service: FloatingWindowService,
    private val activeDollId: String
) {
    suspend operator fun invoke() {
        try {
            service.intimacyService?.let { svc ->
                svc.addIntimacy(activeDollId, 1, "voice")
            }
        } catch (e: Exception) {
            // A failed add is only logged and swallowed, so the calling turn carries on.
            Log.d("FloatingWindow", "Intimacy add failed: ${e.message}")
        }
    }
}
