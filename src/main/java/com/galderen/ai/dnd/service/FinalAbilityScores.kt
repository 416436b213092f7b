/*
 * Holds six final ability scores with the racial bonuses applied to them, and maps an ability name
 * to its modifier.
 */
package com.galderen.ai.dnd.service

data class FinalAbilityScores(
    val strength: Int,
    val dexterity: Int,
    val constitution: Int,
    val intelligence: Int,
    val wisdom: Int,
    val charisma: Int,
    val racialBonuses: Map<String, Int>,
) {
    fun getModifier(ability: String): Int {
        val score = when (ability) {
            "strength" -> strength
            "dexterity" -> dexterity
            "constitution" -> constitution
            "intelligence" -> intelligence
            "wisdom" -> wisdom
            "charisma" -> charisma
            else -> 10
        }
        // Only exact lowercase names match; any other name, such as "Strength", scores 10, which
        // gives a modifier of 0.
        return Math.floorDiv(score - 10, 2)
    }
}
