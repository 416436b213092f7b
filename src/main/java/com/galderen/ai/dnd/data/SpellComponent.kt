package com.galderen.ai.dnd.data

/**
 * One value for each V, S and M letter; the M item itself is named in Spell.materialComponent.
 */
enum class SpellComponent {
    VERBAL,      // V - 言语成分
    SOMATIC,     // S - 手势成分
    MATERIAL     // M - 材料成分
}
