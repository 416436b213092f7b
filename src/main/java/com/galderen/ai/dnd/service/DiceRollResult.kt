/*
 * Holds a dice pool outcome: notation, each die, modifier and summed total.
 */
package com.galderen.ai.dnd.service

data class DiceRollResult(
    val formula: String,
    val rolls: List<Int>,
    val modifier: Int,
    val total: Int,
)
