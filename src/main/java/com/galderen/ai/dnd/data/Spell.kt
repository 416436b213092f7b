/*
 * Holds one spell's fixed data; mpCost is worked out from level on each read, so a level-3 spell
 * costs 3 MP and a level-0 spell costs none.
 */
package com.galderen.ai.dnd.data

data class Spell(
    val id: String,
    val name: String,
    val nameEn: String,
    val level: Int,
    val school: SpellSchool,
    val castingTime: String,
    val range: String,
    val components: List<SpellComponent>,
    val materialComponent: String? = null,
    val duration: String,
    val description: String,
    val atHigherLevels: String,
    val classes: List<String> // 可用职业
) {
    // 计算MP花费（1MP/环）
    val mpCost: Int get() = level
}
