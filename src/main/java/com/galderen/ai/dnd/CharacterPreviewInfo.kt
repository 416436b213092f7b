package com.galderen.ai.dnd

/**
 * Информация о персонаже для предпросмотра
 */
data class CharacterPreviewInfo(
    val name: String,
    val race: String,
    val characterClass: String,
    val background: String,
    val gender: String,
    val age: Int = 0,
    val strength: Int,
    val dexterity: Int,
    val constitution: Int,
    val intelligence: Int,
    val wisdom: Int,
    val charisma: Int,
    val remainingPoints: Int,
    val skillProficiencies: List<String>,
    val hp: Int,
    val ac: Int,
    val proficiencyBonus: Int,
    val raceFeatures: List<PreviewFeature>,
    val classFeatures: List<PreviewFeature>,
    val featId: String? = null,
    val featName: String? = null,
    val featActive: Boolean = true,
    val featDescription: String? = null,
    val featBenefits: List<String> = emptyList(),
    val featPrerequisites: String? = null,
    // Ресурсы способностей
    val mpMax: Int = 0,
    val mpCurrent: Int = 0,
    val spMax: Int = 0,
    val spCurrent: Int = 0
)
