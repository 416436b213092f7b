/*
 * Sends a dialog animation to Unity for a random subset of replies, using the uppercased primary
 * emotion from the raw response and the current doll's personality.
 */
package com.galderen.ai.ui.viewmodels

import android.util.Log
import com.galderen.ai.data.remote.api.PetTurnOutput
import com.galderen.ai.unity.UnityBridge
import kotlin.random.Random

// Plays a dialog animation matching the reply's emotion for about 30% of replies.
internal fun ChatViewModel.triggerDialogAnimation(output: PetTurnOutput) {
        try {
            if (Random.nextFloat() < 0.3f) {
                val emotion = emotionService.extractPrimaryEmotion(output.rawResponse).uppercase()
                val currentDoll = doll.value
                // With no doll loaded, an empty personality is still sent.
                val personality = currentDoll?.personality ?: ""
                UnityBridge.triggerDialogAnimation(emotion, personality)
            }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Dialog animation trigger failed: ${e.message}", e)
        }
    }
