/*
 * Builds inspiration suggestions with AI off the main thread, then switches to the main thread to
 * hide the loading indicator and show them in a popup menu.
 */
package com.galderen.ai.service.floating

import android.util.Log
import com.galderen.ai.util.InspirationTemplateGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showInspirationDialog(service: FloatingWindowService) {
    try {
        val suggestions = service.generateInspirationSuggestionsWithAI()
        withContext(Dispatchers.Main) {
            service.showInspirationLoading(false)
            service.showInspirationPopupMenu(suggestions)
        }
    } catch (e: Exception) {
        Log.e("FloatingWindow", "Failed to generate inspiration", e)

        withContext(Dispatchers.Main) {
            service.showInspirationLoading(false)
            // On any failure, templates built from the current doll and recent context are shown
            // instead, so the menu still opens.
            val fallback = InspirationTemplateGenerator.generateSuggestions(
                service.currentDoll,
                service.analyzeRecentContext()
            )
            service.showInspirationPopupMenu(fallback)
        }
    }
}
