/*
 * Holds one dice check's outcome, from roll and modifier to total and success, plus a character
 * state snapshot.
 */
package com.galderen.ai.dnd.narrative

/**
 * The type field defaults to dice_result, and dc defaults to zero.
 */
data class DiceResultMessage(
    val type: String = "dice_result",
    val checkType: String,
    val ability: String,
    val skill: String? = null,
    val dc: Int = 0,
    val target: String? = null,
    val targetAc: Int? = null,
    val reason: String,
    val roll: Int,
    val modifier: Int,
    val total: Int,
    val success: Boolean,
    val critical: Boolean,
    val damage: Int? = null,
    val characterState: CharacterStateSnapshot
)
