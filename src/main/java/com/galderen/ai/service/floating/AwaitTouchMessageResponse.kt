/*
 * Waits for the backend reply to a touch message while a waiting indicator shows. On timeout, low
 * credits or any other exception, it hides the indicator, clears the pending flag, marks the
 * response complete and notifies through the service companion.
 */
package com.galderen.ai.service.floating

import android.util.Log
import com.galderen.ai.data.remote.api.InsufficientCreditsException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun FloatingWindowService.awaitTouchMessageResponse(trimmedMessage: String) {
    try {
        showWaitingText()
        // withTimeoutOrNull returns null after 60000 ms instead of throwing, so a slow backend
        // reaches the branch below.
        val result = withTimeoutOrNull(60000L) {
            touchMessageResult(trimmedMessage)
        }
        // Only a timeout gives null here; a reply leaves both flags untouched by this function.
        if (result == null) {
            Log.w("FloatingWindow", "[TOUCH] Backend response timeout (60s), ignoring this touch")
            hideWaitingText()
            isTouchMessagePending = false
            isTouchResponseComplete = true
            FloatingWindowService.notifyTouchResponseComplete()
        }
    } catch (e: InsufficientCreditsException) {
        Log.w("FloatingWindow", "[SEND_TOUCH_MESSAGE] V币不足，无法发送触摸消息: ${e.message}")
        hideWaitingText()
        // Unlike the other failures, low credits also shows a bubble in the current colour.
        showMessageBubble("V币余额不足，请先充值", currentBubbleColor)
        isTouchMessagePending = false
        isTouchResponseComplete = true
        FloatingWindowService.notifyTouchResponseComplete()
    } catch (e: Exception) {
        Log.e("FloatingWindow", "[SEND_TOUCH_MESSAGE] Failed to send touch message: ${e.message}", e)
        hideWaitingText()
        isTouchMessagePending = false
        isTouchResponseComplete = true
        FloatingWindowService.notifyTouchResponseComplete()
    }
}
