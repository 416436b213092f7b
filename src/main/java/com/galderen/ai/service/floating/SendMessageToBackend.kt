package com.galderen.ai.service.floating

import com.galderen.ai.util.VCoinCalculator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Checks the V-coin balance against the estimated cost of the full text,
 * then records the interaction and runs the backend turn with the original content.
 */
internal suspend fun FloatingWindowService.sendMessageToBackend(
    content: String,
    autoPlayResponseVoice: Boolean
) {
    val userProfile = userProfilePreferences?.userProfile?.first()
    // A missing profile counts as a zero balance, so any positive estimated cost blocks sending.
    val currentVCoin = userProfile?.vCoin ?: 0f
    val requiredVCoin = VCoinCalculator.estimateCost(content)

    if (currentVCoin < requiredVCoin) {
        // Toasts must be shown on the main thread, so this switches there.
        withContext(Dispatchers.Main) {
            android.widget.Toast.makeText(this@sendMessageToBackend, "V币余额不足", android.widget.Toast.LENGTH_SHORT).show()
        }
        return
    }

    // The interaction is recorded only after the balance check passes.
    recordInteractDollAction()
    performBackendTurn(
        content,
        autoPlayResponseVoice,
        false
    )
}
