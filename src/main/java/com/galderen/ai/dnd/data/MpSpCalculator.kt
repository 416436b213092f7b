/*
 * Computes maximum MP and SP for a character from a class name and level. calculate matches the
 * class string and hands off to a private per-class function. Casters take MP from the full-caster
 * table spellMpByLevel or the half-caster table halfCasterSpellMp, plus a class bonus, while
 * martial classes get 0 MP and an SP formula. Each result carries a breakdown text of the sum, and
 * the object holds no state, so calls can come in any order.
 */
package com.galderen.ai.dnd.data

// MP/SP 计算器，根据职业和等级计算魔力值和体力值
object MpSpCalculator {

    /**
     * Result of calculate: maximum MP, maximum SP, and a readable breakdown of how the value was
     * summed.
     */
    data class MpSpResult(
        val mpMax: Int,
        val spMax: Int,
        val breakDown: String
    )

    /**
     * Levels 1 to 10 are fixed, below 1 gives 0, and above 10 adds 4 per level to the level-10
     * value, so level 12 gives 41 + 8 = 49.
     */
    fun spellMpByLevel(level: Int): Int {
        return when (level) {
            1 -> 2
            2 -> 3
            3 -> 8
            4 -> 10
            5 -> 16
            6 -> 19
            7 -> 23
            8 -> 27
            9 -> 36
            10 -> 41
            else -> if (level < 1) 0 else spellMpByLevel(10) + (level - 10) * 4
        }
    }

    /**
     * Each value covers two levels and level 1 gives 0; above 10 adds 2 per level to 16, so level
     * 12 gives 20, and levels below 1 give 0.
     */
    fun halfCasterSpellMp(level: Int): Int {
        return when (level) {
            1 -> 0
            2 -> 2
            3, 4 -> 3
            5, 6 -> 8
            7, 8 -> 10
            9, 10 -> 16
            else -> if (level >= 1) halfCasterSpellMp(10) + (level - 10) * 2 else 0
        }
    }

    /**
     * Matching is on the exact class name, and an unknown name yields 0 MP and 2 SP; chaModifier
     * changes only the bard result and maneuversCount only the fighter result.
     */
    fun calculate(characterClass: String, level: Int, chaModifier: Int = 1, maneuversCount: Int = 0): MpSpResult {
        return when (characterClass) {
            "法师" -> calculateWizard(level)
            "术士" -> calculateSorcerer(level, chaModifier)
            "牧师" -> calculateCleric(level)
            "德鲁伊" -> calculateDruid(level)
            "吟游诗人" -> calculateBard(level, chaModifier)
            "圣武士" -> calculatePaladin(level)
            "游侠" -> calculateRanger(level)
            "战士" -> calculateFighter(level, maneuversCount)
            "野蛮人" -> calculateBarbarian(level)
            "武僧" -> calculateMonk(level)
            "游荡者" -> calculateRogue(level)
            "邪术师" -> calculateWarlock(level)
            else -> MpSpResult(0, 2, "默认")
        }
    }

    private fun calculateWizard(level: Int): MpSpResult {
        val mp = spellMpByLevel(level)
        // Integer division adds one SP every three levels, e.g. level 7 gives 7 / 3 + 2 = 4.
        val sp = level / 3 + 2
        return MpSpResult(mp, sp, "法师: ${mp}魔力(法术转换)")
    }

    private fun calculateSorcerer(level: Int, chaMod: Int): MpSpResult {
        val baseMp = spellMpByLevel(level)
        // From level 2 this adds MP equal to the level, so level 5 gives 16 + 5 = 21.
        val metamagicMp = if (level >= 2) level else 0
        val totalMp = baseMp + metamagicMp
        val sp = level / 3 + 2
        return MpSpResult(totalMp, sp, "术士: ${baseMp}魔力(法术转换) + ${metamagicMp}魔力(超魔法) = ${totalMp}魔力")
    }

    private fun calculateCleric(level: Int): MpSpResult {
        val baseMp = spellMpByLevel(level)
        val divineMp = when {
            level < 2 -> 0
            level < 6 -> 1
            else -> 2
        }
        val totalMp = baseMp + divineMp
        val sp = level / 3 + 2
        return MpSpResult(totalMp, sp, "牧师: ${baseMp}魔力(法术转换) + ${divineMp}魔力(引导神力) = ${totalMp}魔力")
    }

    private fun calculateDruid(level: Int): MpSpResult {
        val baseMp = spellMpByLevel(level)
        val wildShapeMp = if (level >= 2) 2 else 0
        val totalMp = baseMp + wildShapeMp
        val sp = level / 3 + 2
        return MpSpResult(totalMp, sp, "德鲁伊: ${baseMp}魔力(法术转换) + ${wildShapeMp}魔力(荒野形态) = ${totalMp}魔力")
    }

    private fun calculateBard(level: Int, chaMod: Int): MpSpResult {
        val baseMp = spellMpByLevel(level)
        // Stays at least 1 even for a zero or negative modifier; level 3 with modifier 3 gives 8 +
        // 3 = 11.
        val inspiration = maxOf(1, chaMod)
        val totalMp = baseMp + inspiration
        val sp = level / 3 + 2
        return MpSpResult(totalMp, sp, "吟游诗人: ${baseMp}魔力(法术转换) + ${inspiration}魔力(吟游激励) = ${totalMp}魔力")
    }

    private fun calculatePaladin(level: Int): MpSpResult {
        val baseMp = halfCasterSpellMp(level)
        val divineMp = if (level >= 3) 1 else 0
        val totalMp = baseMp + divineMp
        // Half casters gain SP every two levels; level 5 gives 8 + 1 = 9 MP and 4 SP.
        val sp = level / 2 + 2
        return MpSpResult(totalMp, sp, "圣武士: ${baseMp}魔力(法术转换) + ${divineMp}魔力(引导神力) = ${totalMp}魔力")
    }

    private fun calculateRanger(level: Int): MpSpResult {
        val mp = halfCasterSpellMp(level)
        val sp = level / 2 + 2
        return MpSpResult(mp, sp, "游侠: ${mp}魔力(法术转换)")
    }

    private fun calculateFighter(level: Int, maneuvers: Int): MpSpResult {
        // Starts at 1, drops to 0 below level 1, gains 1 from level 2, then adds maneuvers; level
        // 3 with 2 maneuvers gives 4 SP.
        var base = 1
        if (level < 1) base = 0
        if (level >= 2) base++
        base += maneuvers
        return MpSpResult(0, base, "战士: ${base}体力 (回气+动作如潮+战技)")
    }

    private fun calculateBarbarian(level: Int): MpSpResult {
        // Levels outside 1..20 fall back to 2 SP.
        val sp = when {
            level in 1..2 -> 2
            level in 3..5 -> 3
            level in 6..11 -> 4
            level in 12..16 -> 5
            level in 17..20 -> 6
            else -> 2
        }
        return MpSpResult(0, sp, "野蛮人: ${sp}体力 (狂暴次数)")
    }

    private fun calculateMonk(level: Int): MpSpResult {
        // SP equals the level, clamped at 0.
        val sp = maxOf(0, level)
        return MpSpResult(0, sp, "武僧: ${sp}体力 (内力)")
    }

    private fun calculateRogue(level: Int): MpSpResult {
        // One extra SP every four levels; level 8 gives 4.
        val sp = level / 4 + 2
        return MpSpResult(0, sp, "游荡者: ${sp}体力 (基础体力)")
    }

    private fun calculateWarlock(level: Int): MpSpResult {
        // Fixed bands up to level 10; any other level, including 0 and above 10, uses the level
        // itself, so level 12 gives 12 + 1 = 13 MP.
        val warlockSlots = when {
            level in 1..1 -> 1
            level in 2..2 -> 2
            level in 3..4 -> 4
            level in 5..6 -> 6
            level in 7..8 -> 8
            level in 9..10 -> 10
            else -> level
        }
        val invocationMp = 1
        val totalMp = warlockSlots + invocationMp
        val sp = level / 3 + 2
        return MpSpResult(totalMp, sp, "邪术师: ${totalMp}魔力 (契约法术+魔能祈唤)")
    }

    /**
     * MP cost equals the spell level, so level 0 costs nothing.
     */
    fun getSpellMpCost(spellLevel: Int): Int {
        return if (spellLevel == 0) 0 else spellLevel
    }
}
