/*
 * Holds one effect entry as an immutable value, linking a target and action to a typed integer
 * modifier with optional duration limits.
 */
package com.galderen.ai.dnd.narrative

/**
 * Optional fields default to null or false, so callers may omit them.
 */
data class ActiveEffectEntry(
    val target: String,
    val action: String,
    val effectId: String,
    val name: String,
    val description: String? = null,
    val source: String,
    val modifierType: String,
    val modifierKey: String? = null,
    val modifierValue: Int,
    val durationRounds: Int? = null,
    val durationMinutes: Int? = null,
    val expiresOnLongRest: Boolean = false,
    val casterName: String? = null
)
