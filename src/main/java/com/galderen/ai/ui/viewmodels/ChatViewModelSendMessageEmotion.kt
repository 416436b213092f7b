/*
 * Updates this doll's emotion from a turn's raw response; failures are logged under the
 * ChatViewModel tag and not rethrown.
 */
package com.galderen.ai.ui.viewmodels

suspend fun ChatViewModel.updateSendMessageEmotion(output: com.galderen.ai.data.remote.api.PetTurnOutput) {
    try {
        emotionService.updateEmotionFromResponse(dollId, output.rawResponse)
    } catch (e: Exception) {
        android.util.Log.e("ChatViewModel", "Emotion update failed: ${e.message}", e)
    }
}
