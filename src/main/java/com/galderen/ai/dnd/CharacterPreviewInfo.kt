package com.galderen.ai.dnd

/**
 * Информация о персонаже для предпросмотра
 */
data class CharacterPreviewInfo(
    val name: String = "",
    val race: String = "",
    val characterClass: String = "",
    val background: String = "",
    val gender: String = "",
    val age: Int = 0,
    val strength: Int = 0,
    val dexterity: Int = 0,
    val constitution: Int = 0,
    val intelligence: Int = 0,
    val wisdom: Int = 0,
    val charisma: Int = 0,
    val remainingPoints: Int = 0,
    val skillProficiencies: List<String> = emptyList(),
    val hp: Int = 0,
    val ac: Int = 0,
    val proficiencyBonus: Int = 0,
    val raceFeatures: List<PreviewFeature> = emptyList(),
    val classFeatures: List<PreviewFeature> = emptyList(),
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
