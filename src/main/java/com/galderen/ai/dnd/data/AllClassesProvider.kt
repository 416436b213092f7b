/*
 * Supplies the fixed roster of twelve character classes from ClassData as a function object, so
 * callers can invoke it like a lambda.
 */
package com.galderen.ai.dnd.data

internal object AllClassesProvider : () -> List<CharacterClass> {

    override fun invoke(): List<CharacterClass> {
        // A new list is built on each call, always in this order.
        return listOf(
            ClassData.barbarian,
            ClassData.bard,
            ClassData.cleric,
            ClassData.druid,
            ClassData.fighter,
            ClassData.monk,
            ClassData.paladin,
            ClassData.ranger,
            ClassData.rogue,
            ClassData.sorcerer,
            ClassData.warlock,
            ClassData.wizard
        )
    }

}
