/*
 * Groups spellcasting stats; save DC and attack bonus are kept as text, not computed numbers.
 */
package com.galderen.ai.dnd.data

data class Spellcasting(
    val ability: String,
    val spellSaveDc: String,
    val spellAttackBonus: String,
    val focus: String,
    val cantripsKnown: List<Int>,
    val spellsKnown: List<Int>,
    val spellSlots: Map<Int, List<Int>>
)
