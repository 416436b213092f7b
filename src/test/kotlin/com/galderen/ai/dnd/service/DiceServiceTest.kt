package com.galderen.ai.dnd.service

import org.junit.Assert.assertEquals
import org.junit.Test

/** The ability modifier that a story's checks, HP and AC are rolled with, and the attack roll. */
class DiceServiceTest {

    @Test
    fun anOddScoreBelowTenRoundsItsModifierDown() {
        assertEquals(-1, DiceService.getAbilityModifier(9))
        assertEquals(-2, DiceService.getAbilityModifier(7))
        assertEquals(2, DiceService.getAbilityModifier(15))
    }

    @Test
    fun anAttackHitsOnlyWhenItReachesTheTargetsArmourClass() {
        repeat(200) {
            val attack = DiceService.attackRoll(abilityModifier = 0, targetArmorClass = 21)
            assertEquals(attack.isCritical, attack.hits)
        }
    }
}
