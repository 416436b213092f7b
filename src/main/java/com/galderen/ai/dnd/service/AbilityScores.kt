/*
 * Six ability scores, each defaulting to 8 when not given explicitly.
 */
package com.galderen.ai.dnd.service

data class AbilityScores(
    val strength: Int = 8,
    val dexterity: Int = 8,
    val constitution: Int = 8,
    val intelligence: Int = 8,
    val wisdom: Int = 8,
    val charisma: Int = 8
)
