/*
 * Immutable spellcasting record in which class, ability, save DC and attack bonus may each be
 * null, while known spells and slot counts use String-keyed maps.
 */
package com.galderen.ai.data.local.entity

data class SpellcastingData(
    val spellcastingClass: String?,
    val spellcastingAbility: String?,
    val spellSaveDc: Int?,
    val spellAttackBonus: Int?,
    val cantrips: List<String>,
    val spellsKnown: Map<String, List<String>>,
    val spellSlotsMax: Map<String, Int>,
    val spellSlotsCurrent: Map<String, Int>
)
