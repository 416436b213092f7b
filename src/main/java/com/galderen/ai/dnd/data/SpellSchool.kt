/*
 * Eight spell schools, each holding its Chinese display name in cnName.
 */
package com.galderen.ai.dnd.data

enum class SpellSchool(val cnName: String) {
    ABJURATION("防护"),
    CONJURATION("咒法"),
    DIVINATION("预言"),
    ENCHANTMENT("惑控"),
    EVOCATION("塑能"),
    ILLUSION("幻术"),
    NECROMANCY("死灵"),
    TRANSMUTATION("变化")
}
