package com.galderen.ai.dnd.narrative

/**
 * A structured request for a dice roll.
 */
data class DiceRequestMessage(
    val type: String = "dice_request",
    val checkType: String,
    val ability: String,
    val skill: String? = null,
    val dc: Int = 0,
    val target: String? = null,
    val targetAc: Int? = null,
    val reason: String,
    val narration: String,
    val expectedDice: String?
)
