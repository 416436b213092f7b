/*
 * Bundles one character's name, level, current and maximum hit points, armor class, six ability
 * scores, spell slot counts and conditions as read-only values.
 */
package com.galderen.ai.dnd.narrative

data class CharacterStateSnapshot(
    val name: String,
    val level: Int,
    val currentHp: Int,
    val maxHp: Int,
    val ac: Int,
    val strength: Int,
    val dexterity: Int,
    val constitution: Int,
    val intelligence: Int,
    val wisdom: Int,
    val charisma: Int,
    val spellSlots: Map<String, Int>,
    val conditions: List<String>
)
