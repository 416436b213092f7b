/*
 * Holds one dice roll by an actor as an immutable value with its roll, modifier and total.
 */
package com.galderen.ai.dnd.narrative

/**
 * Target numbers, hit, damage and spell level default to null when absent.
 */
data class AiDiceRoll(
    val actor: String,
    val type: String,
    val roll: Int,
    val modifier: Int,
    val total: Int,
    val targetAc: Int? = null,
    val targetDc: Int? = null,
    val hit: Boolean? = null,
    val damage: Int? = null,
    val spellLevel: Int? = null
)
