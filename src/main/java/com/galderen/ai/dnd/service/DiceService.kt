/*
 * Provides every dice mechanic as a singleton whose rolls all draw from one shared SecureRandom
 * through roll. rollMultiple builds dice pools on top of roll, and rollD20 resolves advantage and
 * disadvantage into a single effective d20. The ability, skill, saving-throw, attack and
 * initiative helpers first compute a modifier and then delegate to rollD20. damageRoll parses text
 * notation and feeds it to rollMultiple. No method keeps state between calls apart from the random
 * generator, so calls can come in any order.
 */
package com.galderen.ai.dnd.service

import java.security.SecureRandom
import kotlin.math.max

object DiceService {
    private val secureRandom = SecureRandom()

    val STANDARD_DICE = listOf(4, 6, 8, 10, 12, 20, 100)

    fun roll(sides: Int): Int {
        require(sides > 0) { "sides must be > 0" }
        // nextInt(sides) yields 0 to sides-1, so adding 1 gives 1 to sides; for sides 20 that is 1
        // to 20.
        return secureRandom.nextInt(sides) + 1
    }

    fun rollMultiple(count: Int, sides: Int, modifier: Int = 0): DiceRollResult {
        require(count > 0) { "count must be > 0" }
        require(sides > 0) { "sides must be > 0" }

        val rolls = (0 until count).map { roll(sides) }
        val total = rolls.sum() + modifier
        // The sign is always written, so a modifier of 0 gives "2d6+0"; a negative modifier such
        // as -1 carries its own minus, giving "2d6-1".
        val formula = "${count}d$sides" + (if (modifier >= 0) "+" else "") + modifier

        return DiceRollResult(
            formula = formula,
            rolls = rolls,
            modifier = modifier,
            total = total,
        )
    }

    fun rollD20(
        modifier: Int = 0,
        advantage: Boolean = false,
        disadvantage: Boolean = false,
    ): D20CheckResult {
        return when {
            // Advantage and disadvantage cancel, so one plain d20 is rolled and the result is
            // reported as NORMAL.
            advantage && disadvantage -> {
                val singleRoll = roll(20)
                D20CheckResult(
                    roll = singleRoll,
                    effectiveRoll = singleRoll,
                    modifier = modifier,
                    total = singleRoll + modifier,
                    condition = RollCondition.NORMAL,
                    rolls = listOf(singleRoll),
                )
            }

            advantage -> {
                val rolls = listOf(roll(20), roll(20))
                // The list always holds two elements, so maxOrNull cannot return null here.
                val best = rolls.maxOrNull()!!
                D20CheckResult(
                    roll = best,
                    effectiveRoll = best,
                    modifier = modifier,
                    total = best + modifier,
                    condition = RollCondition.ADVANTAGE,
                    rolls = rolls,
                )
            }

            disadvantage -> {
                val rolls = listOf(roll(20), roll(20))
                val worst = rolls.minOrNull()!!
                D20CheckResult(
                    roll = worst,
                    effectiveRoll = worst,
                    modifier = modifier,
                    total = worst + modifier,
                    condition = RollCondition.DISADVANTAGE,
                    rolls = rolls,
                )
            }

            else -> {
                val singleRoll = roll(20)
                D20CheckResult(
                    roll = singleRoll,
                    effectiveRoll = singleRoll,
                    modifier = modifier,
                    total = singleRoll + modifier,
                    condition = RollCondition.NORMAL,
                    rolls = listOf(singleRoll),
                )
            }
        }
    }

    fun abilityCheck(
        abilityScore: Int,
        proficiencyBonus: Int = 0,
        advantage: Boolean = false,
        disadvantage: Boolean = false,
    ): D20CheckResult {
        // The proficiency bonus is added unconditionally here; callers pass 0 when the character
        // is not proficient.
        val modifier = getAbilityModifier(abilityScore) + proficiencyBonus
        return rollD20(modifier = modifier, advantage = advantage, disadvantage = disadvantage)
    }

    fun skillCheck(
        abilityScore: Int,
        isProficient: Boolean = false,
        isExpertise: Boolean = false,
        proficiencyBonus: Int = 0,
        advantage: Boolean = false,
        disadvantage: Boolean = false,
    ): D20CheckResult {
        val abilityMod = getAbilityModifier(abilityScore)
        // Expertise is tested first, so it doubles the bonus even when isProficient is false; a
        // bonus of 3 becomes 6.
        val profBonus = when {
            isExpertise -> proficiencyBonus * 2
            isProficient -> proficiencyBonus
            else -> 0
        }

        return rollD20(
            modifier = abilityMod + profBonus,
            advantage = advantage,
            disadvantage = disadvantage,
        )
    }

    fun savingThrow(
        abilityScore: Int,
        isProficient: Boolean = false,
        proficiencyBonus: Int = 0,
        advantage: Boolean = false,
        disadvantage: Boolean = false,
    ): D20CheckResult {
        val modifier = getAbilityModifier(abilityScore) +
            if (isProficient) proficiencyBonus else 0

        return rollD20(modifier = modifier, advantage = advantage, disadvantage = disadvantage)
    }

    fun attackRoll(
        abilityModifier: Int,
        targetArmorClass: Int,
        proficiencyBonus: Int = 0,
        advantage: Boolean = false,
        disadvantage: Boolean = false,
    ): AttackRollResult {
        val check = rollD20(
            modifier = abilityModifier + proficiencyBonus,
            advantage = advantage,
            disadvantage = disadvantage,
        )

        // Criticals depend on the chosen natural die, not the total; with advantage, rolls 20 and
        // 4 keep 20 and count as critical.
        val isCritical = check.roll == 20
        val isCriticalFail = check.roll == 1

        return AttackRollResult(
            checkResult = check,
            isCritical = isCritical,
            isFumble = isCriticalFail,
            hits = !isCriticalFail && (isCritical || check.total >= targetArmorClass),
        )
    }

    fun damageRoll(
        damageDice: String,
        isCritical: Boolean = false,
    ): DamageResult {
        val parsed = parseDiceNotation(damageDice)
        val multiplier = if (isCritical) 2 else 1
        // A critical doubles only the dice count and not the modifier, so "2d6+3" rolls 4d6 and
        // adds 3 once.
        val count = parsed.count * multiplier
        val result = rollMultiple(count, parsed.sides, parsed.modifier)

        return DamageResult(
            formula = if (isCritical)
                "${count}d${parsed.sides}" + (if (parsed.modifier >= 0) "+" else "") + parsed.modifier
            else
                damageDice,
            rolls = result.rolls,
            modifier = parsed.modifier,
            total = result.total,
            isCritical = isCritical,
        )
    }

    fun hitPointRoll(hitDie: Int, constitutionModifier: Int): Int {
        // The result never drops below 1; for example, hit die 8, roll 1 and modifier -3 give -2,
        // which becomes 1.
        return max(1, roll(hitDie) + constitutionModifier)
    }

    fun initiativeRoll(dexterityModifier: Int): Int {
        // Initiative is always a plain d20 without advantage or disadvantage.
        return rollD20(modifier = dexterityModifier).total
    }

    private fun parseDiceNotation(notation: String): ParsedDice {
        // The count and modifier groups are optional, so "d20" parses as 1, 20, 0 and "3D6+2"
        // parses as 3, 6, 2 after lowercasing. find matches anywhere in the text, so surrounding
        // characters are ignored. A parsed count or sides of 0 fails the require checks in
        // rollMultiple.
        val regex = Regex("""(\d+)?d(\d+)([+-]\d+)?""")
        val clean = notation.trim().lowercase()
        val match = regex.find(clean) ?: throw IllegalArgumentException("invalid dice notation: $notation")

        return ParsedDice(
            count = match.groupValues[1].toIntOrNull() ?: 1,
            sides = match.groupValues[2].toInt(),
            modifier = match.groupValues[3].toIntOrNull() ?: 0,
        )
    }

    /**
     * floorDiv rounds toward negative infinity, so a score of 9 gives -1 where plain division
     * would give 0, and 15 gives 2.
     */
    fun getAbilityModifier(score: Int): Int = Math.floorDiv(score - 10, 2)

    fun percentileRoll(): Int = roll(100)

    fun rollAbilityScore(): Int {
        val rolls = (0 until 4).map { roll(6) }
        // Four d6 are rolled and the lowest is dropped, so the result ranges from 3 to 18.
        return rolls.sortedDescending().take(3).sum()
    }

    fun getProficiencyBonus(level: Int): Int {
        // Levels outside 1 to 20, including 0 and negatives, fall back to a bonus of 2.
        return when (level) {
            in 1..4 -> 2
            in 5..8 -> 3
            in 9..12 -> 4
            in 13..16 -> 5
            in 17..20 -> 6
            else -> 2
        }
    }
}
