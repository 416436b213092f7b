/*
 * Enumerates six display categories a skill can be shown under.
 */
package com.galderen.ai.ui.components

/** Тип отображения умения */
enum class SkillDisplayType {
    CLASS_FEATURE,
    RACIAL_TRAIT,
    CANTRIP,
    SPELL,
    PHYSICAL_SKILL,
    COOLDOWN_ABILITY
}
