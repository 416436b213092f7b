/*
 * Immutable armor record; only strengthRequirement is nullable, while cost, armorClass and weight
 * stay as text.
 */
package com.galderen.ai.dnd.data

data class Armor(
    val id: String,
    val name: String,
    val nameEn: String,
    val cost: String,
    val armorClass: String,
    val strengthRequirement: Int?,
    val stealthDisadvantage: Boolean,
    val weight: String,
    val type: ArmorType
)
