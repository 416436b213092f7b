/*
 * Closed set of grant kinds, each a data class holding a name or list, so a when over AutoGrant
 * can be exhaustive.
 */
package com.galderen.ai.dnd.data

sealed class AutoGrant {
    data class SkillProficiency(val skill: String) : AutoGrant()
    data class Language(val language: String) : AutoGrant()
    data class WeaponProficiencies(val weapons: List<String>) : AutoGrant()
    data class ArmorProficiencies(val armors: List<String>) : AutoGrant()
    data class ToolProficiency(val tool: String) : AutoGrant()
    /**
     * Unlike Cantrip, Spell also carries an integer level.
     */
    data class Spell(val spellName: String, val level: Int) : AutoGrant()
    data class Resistance(val damageType: String) : AutoGrant()
    data class Cantrip(val spellName: String) : AutoGrant()
}
