/*
 * Holds the experience, gold and item names granted as a reward.
 */
package com.galderen.ai.dnd.narrative

data class Rewards(
    val xp: Int = 0,
    val gold: Int = 0,
    val items: List<String> = emptyList()
)
