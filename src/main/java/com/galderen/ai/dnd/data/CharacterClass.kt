/*
 * Immutable record of one character class, bundling hit die, proficiencies, skill options,
 * starting gear, features, optional spellcasting and subclasses; choiceRequests defaults to empty.
 */
package com.galderen.ai.dnd.data

/**
 * spellcasting is nullable, so callers must handle classes that have no such block.
 */
data class CharacterClass(
    val id: String,
    val name: String,
    val nameEn: String,
    val description: String,
    val hitDie: Int,
    val primaryAbilities: List<String>,
    val savingThrows: List<String>,
    val armorProficiencies: List<String>,
    val weaponProficiencies: List<String>,
    val toolProficiencies: List<String>,
    val skillChoices: List<String>,
    val skillCount: Int,
    val startingEquipment: List<String>,
    val startingWealth: String,
    val classFeatures: List<ClassFeature>,
    val spellcasting: Spellcasting?,
    val subclasses: List<Subclass>,
    val choiceRequests: List<ChoiceRequest> = emptyList()
)
