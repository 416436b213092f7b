/*
 * Holds one attack's outcome: hit, damage, critical flag and target's current and maximum HP.
 */
package com.galderen.ai.dnd.ai

data class CombatFeedbackData(
    val hit: Boolean,
    val damage: Int,
    val targetCurrentHp: Int,
    val targetMaxHp: Int,
    val critical: Boolean,
    val targetName: String? = null
)
