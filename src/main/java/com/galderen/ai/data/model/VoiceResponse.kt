/*
 * Wraps the "voices" array of a reply, each entry parsed as a Voice.
 */
package com.galderen.ai.data.model

data class VoiceResponse(
    val voices: List<Voice>
)
