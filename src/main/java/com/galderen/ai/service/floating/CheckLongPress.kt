/*
 * Accepts a long press only when the profile's coin balance reaches 1.03, and records the outcome
 * in the shared flag before any recording starts.
 */
package com.galderen.ai.service.floating

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref

internal suspend fun checkLongPress(
    service: FloatingWindowService,
    isLongPress: Ref.BooleanRef,
) {
    // A missing preferences store or profile counts as 0 coins, so the press is rejected.
    val currentVCoin = service.userProfilePreferences?.userProfile?.first()?.vCoin ?: 0f
    if (currentVCoin < 1.03f) {
        withContext(Dispatchers.Main) { showLongPressInsufficientCoinToast(service) }
        isLongPress.element = false
        return
    }

    isLongPress.element = true
    if (service.isWaitingResponse) service.hideWaitingText()
    service.startRecording()
}
