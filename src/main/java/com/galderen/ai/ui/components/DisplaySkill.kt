package com.galderen.ai.ui.components

/**
 * Represents a skill/feature as displayed in the character sheet.
 */
data class DisplaySkill(
    val name: String,
    val description: String,
    val level: Int = 1,
    val uses: String = "",
    val type: SkillDisplayType = SkillDisplayType.CLASS_FEATURE,
    val detail: String = ""
)
