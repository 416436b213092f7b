/*
 * Outcome of creating a voice; remainingCredits may be null when not reported.
 */
package com.galderen.ai.data.repository

data class VoiceCreationResult(
    val voiceId: String,
    val voiceName: String,
    val chargedCostCny: Float,
    val remainingCredits: Float?
)
