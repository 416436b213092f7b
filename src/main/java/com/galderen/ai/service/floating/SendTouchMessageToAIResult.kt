package com.galderen.ai.service.floating

/**
 * Runs a backend turn for a touch-generated user message, with both backend turn flags enabled.
 *
 * @param trimmedMessage The trimmed message text sent to the backend.
 */
internal suspend fun FloatingWindowService.sendTouchMessageToAIResult(trimmedMessage: String) {
    // Unlike sendMessageToBackend, this skips the V-coin balance check and interaction recording.
    performBackendTurn(
        trimmedMessage,
        true,
        true
    )
}
