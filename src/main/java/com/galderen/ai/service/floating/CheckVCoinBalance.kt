/*
 * Reads the first emitted user profile and opens the inspiration dialog only when its VCoin
 * balance is at least 1.03; otherwise it shows a toast.
 */
package com.galderen.ai.service.floating

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Check VCoin balance before allowing text output
 */
suspend fun checkVCoinBalance(service: FloatingWindowService) {
    val userProfile = service.userProfilePreferences?.userProfile?.first()
    // Missing preferences or a missing profile count as 0, which leads to the toast.
    val currentBalance = userProfile?.vCoin?.toFloat() ?: 0f

    if (currentBalance < 1.03f) {
        // Insufficient balance, show toast
        withContext(Dispatchers.Main) {
            showInsufficientCoinToast(service)
        }
    } else {
        service.showInspirationDialog()
    }
}
