/*
 * Checks a d20 roll reported by an AI against the dice rules and, when given, the actor's stats.
 * validate runs five checks in a fixed order, each returning one ValidationResult, then folds them
 * into a single result that carries the most severe level and only the messages at that level. The
 * checks share no state. Only validateModifier reads NpcData, and it passes when that is null.
 * validateHit compares the reported total, not roll plus modifier, so a wrong total can also skew
 * the hit check.
 */
package com.galderen.ai.dnd.narrative

/**
 * AI骰点校验器
 *
 * 校验内容:
 *  - roll值是否在d20范围内
 *  - AI返回的修正值是否与实际属性一致
 *  - 总值是否等于 roll + modifier
 *  - 命中判断是否与 AC 一致
 *  - 伤害值是否在合理范围内
 *
 * 校验策略: 修正值偏差、命中不一致、伤害过大记 WARNING;
 * roll越界、total不匹配、伤害为负记 INVALID
 */
object AiDiceValidator {

    /**
     * Ordered from least to most severe. validate picks INVALID before WARNING, and otherwise
     * returns VALID.
     */
    enum class ValidationLevel { VALID, WARNING, INVALID }

    /**
     * A VALID result carries an empty message. WARNING and INVALID messages name the actor and the
     * numbers that failed.
     */
    data class ValidationResult(
        val level: ValidationLevel,
        val message: String = ""
    )

    /**
     * 校验AI返回的骰点结果
     *
     * @param aiDice   AI返回的骰点数据
     * @param npcData  施法者/攻击者的实际数据（用于比对）
     * @return 校验结果
     */
    fun validate(aiDice: AiDiceRoll, npcData: NpcData?): ValidationResult {
        /**
         * Each check adds exactly one result, so this list always holds five entries, VALID ones
         * included.
         */
        val checks = mutableListOf<ValidationResult>()

        // ── 校验1: roll值在d20范围内 ──
        checks += validateRollRange(aiDice)

        // ── 校验2: 修正值与实际属性是否一致 ──
        checks += validateModifier(aiDice, npcData)

        // ── 校验3: total = roll + modifier ──
        checks += validateTotal(aiDice)

        // ── 校验4: 命中判断与AC一致 ──
        checks += validateHit(aiDice)

        // ── 校验5: 伤害值合理性 ──
        checks += validateDamage(aiDice)

        // 汇总：取最严重的级别，只合并该级别的消息
        val worstLevel = checks.firstOrNull { it.level == ValidationLevel.INVALID }
            ?: checks.firstOrNull { it.level == ValidationLevel.WARNING }

        /**
         * Messages from lower levels are dropped. With an INVALID total and a WARNING modifier,
         * only the total message is returned.
         */
        val messages = checks
            .filter { it.level == worstLevel?.level }
            .map { it.message }

        /**
         * With no INVALID or WARNING entry, worstLevel is null, and the else branch yields VALID
         * with an empty message.
         */
        return when (worstLevel?.level) {
            ValidationLevel.INVALID -> ValidationResult(ValidationLevel.INVALID, messages.joinToString("; "))
            ValidationLevel.WARNING -> ValidationResult(ValidationLevel.WARNING, messages.joinToString("; "))
            else -> ValidationResult(ValidationLevel.VALID)
        }
    }

    // ── 校验1: roll在1-20范围内 ──
    private fun validateRollRange(aiDice: AiDiceRoll): ValidationResult {
        // Both bounds are inclusive, so 1 and 20 pass while 0 or 21 is INVALID.
        return if (aiDice.roll in 1..20) {
            ValidationResult(ValidationLevel.VALID)
        } else {
            ValidationResult(
                ValidationLevel.INVALID,
                "${aiDice.actor}: d20结果 ${aiDice.roll} 超出1-20范围"
            )
        }
    }

    // ── 校验2: modifier与实际属性一致 ──
    private fun validateModifier(aiDice: AiDiceRoll, npcData: NpcData?): ValidationResult {
        // 没有NPC数据时跳过
        if (npcData == null) return ValidationResult(ValidationLevel.VALID)

        val expectedMod = when {
            // Attack types are compared with the flat attackBonus. Type strings are matched
            // case-sensitively, so "STR" falls through to else and expects 0.
            aiDice.type == "attack" || aiDice.type == "spell_attack" ->
                npcData.attackBonus
            // floorDiv rounds down, so a score of 9 gives -1 and 7 gives -2. A score of 8 gives
            // -1, and 15 gives 2. The first branch whose substring matches the type wins, so
            // reordering these lines can change the expected modifier.
            aiDice.type.contains("str") -> (npcData.strength - 10).floorDiv(2)
            aiDice.type.contains("dex") -> (npcData.dexterity - 10).floorDiv(2)
            aiDice.type.contains("con") -> (npcData.constitution - 10).floorDiv(2)
            aiDice.type.contains("int") -> (npcData.intelligence - 10).floorDiv(2)
            aiDice.type.contains("wis") -> (npcData.wisdom - 10).floorDiv(2)
            aiDice.type.contains("cha") -> (npcData.charisma - 10).floorDiv(2)
            else -> 0  // 未知类型，期望修正值为0
        }

        // Taking the absolute value treats overstating and understating alike. For example,
        // expected 2 and reported -1 give a diff of 3, which is a mild WARNING.
        val diff = kotlin.math.abs(aiDice.modifier - expectedMod)
        return when {
            diff > 3 -> ValidationResult(
                ValidationLevel.WARNING,
                "${aiDice.actor}: 修正值偏差过大 (期望${expectedMod}, 实际${aiDice.modifier})"
            )
            // Both branches give WARNING and differ only in the wording of the message. Only a
            // diff of 0 is VALID.
            diff in 1..3 -> ValidationResult(
                ValidationLevel.WARNING,
                "${aiDice.actor}: 修正值轻微偏差 (期望${expectedMod}, 实际${aiDice.modifier})"
            )
            else -> ValidationResult(ValidationLevel.VALID)
        }
    }

    // ── 校验3: total = roll + modifier ──
    private fun validateTotal(aiDice: AiDiceRoll): ValidationResult {
        // For example, roll 14 with modifier 3 must report a total of 17, and any other total is
        // INVALID. The reported modifier is used here even when check 2 flagged it.
        val expectedTotal = aiDice.roll + aiDice.modifier
        return if (aiDice.total == expectedTotal) {
            ValidationResult(ValidationLevel.VALID)
        } else {
            ValidationResult(
                ValidationLevel.INVALID,
                "${aiDice.actor}: total不匹配 (roll+mod=${expectedTotal}, 实际${aiDice.total})"
            )
        }
    }

    // ── 校验4: 命中判断与AC一致 ──
    private fun validateHit(aiDice: AiDiceRoll): ValidationResult {
        // 仅攻击类有hit/targetAc字段
        if (aiDice.hit == null || aiDice.targetAc == null) return ValidationResult(ValidationLevel.VALID)

        // Meeting the AC counts as a hit, so a total of 15 against AC 15 expects hit = true.
        val expectedHit = aiDice.total >= aiDice.targetAc
        return if (aiDice.hit == expectedHit) {
            ValidationResult(ValidationLevel.VALID)
        } else {
            ValidationResult(
                ValidationLevel.WARNING,
                "${aiDice.actor}: 命中判断不一致 (total=${aiDice.total}, AC=${aiDice.targetAc}, 期望命中=${expectedHit}, AI返回=${aiDice.hit})"
            )
        }
    }

    // ── 校验5: 伤害值合理 ──
    private fun validateDamage(aiDice: AiDiceRoll): ValidationResult {
        // A missing damage value passes. Zero also passes, since only values below 0 or above 50
        // are flagged.
        if (aiDice.damage == null) return ValidationResult(ValidationLevel.VALID)
        if (aiDice.damage < 0) {
            return ValidationResult(
                ValidationLevel.INVALID,
                "${aiDice.actor}: 伤害不能为负值 (${aiDice.damage})"
            )
        }
        // 伤害值超出合理范围
        if (aiDice.damage > 50) {
            // A damage of 50 is accepted, and 51 or more raises only a WARNING, not INVALID.
            return ValidationResult(
                ValidationLevel.WARNING,
                "${aiDice.actor}: 伤害值异常大 (${aiDice.damage})"
            )
        }
        return ValidationResult(ValidationLevel.VALID)
    }

    // ═══════════════════════════════════════════════════════
    //  NPC数据容器（简化版，用于校验比对）
    // ═══════════════════════════════════════════════════════

    data class NpcData(
        val id: String,
        val name: String,
        val type: String,
        val strength: Int = 10,
        val dexterity: Int = 10,
        val constitution: Int = 10,
        val intelligence: Int = 10,
        val wisdom: Int = 10,
        val charisma: Int = 10,
        val attackBonus: Int = 0,
        val ac: Int = 10,
        val damageDice: String = "1d6"
    )
}
