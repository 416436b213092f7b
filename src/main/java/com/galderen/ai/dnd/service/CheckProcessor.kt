/*
 * Rolls batches of d20 checks for a character and paces the results for a rolling animation. Both
 * public entry points roll every check on Dispatchers.Default through executeCheck, then call
 * onRolling on the main thread, then hold for at least MIN_DELAY_MS, and finally hand the
 * BatchCheckResult to onComplete on the main thread and return it. The AI variant also starts a
 * text request that runs while the delay elapses. executeCheck chooses the d20 by advantage state,
 * adds ability, fighting-style and status bonuses, and calls calculateDamage only for attack or
 * hit types.
 */
package com.galderen.ai.dnd.service

import com.galderen.ai.data.local.entity.DndCharacter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 检定执行器
 * 对一组检定请求执行判定并返回结果
 */
@Singleton
class CheckProcessor @Inject constructor(
    private val diceService: DiceService
) {
    companion object {
        /** 动画最小显示时长 —— 4秒 */
        const val MIN_DELAY_MS = 4000L
    }

    /**
     * 执行完整的检定流程
     * 1. 在后台线程执行掷骰
     * 2. 回调 onRolling 主线程
     * 3. 等待 MIN_DELAY_MS (4秒)
     * 4. 回调 onComplete 主线程
     */
    suspend fun processChecks(
        checks: List<PendingCheck>,
        character: DndCharacter,
        actionTimestampMs: Long? = null,
        onRolling: () -> Unit = {},
        onComplete: (BatchCheckResult) -> Unit = {}
    ): BatchCheckResult = withContext(Dispatchers.Default) {
        // Every check is rolled before onRolling fires, so all results are fixed before the
        // animation starts.
        val results = checks.map { executeCheck(it, character, actionTimestampMs) }

        // 回调开始动画
        withContext(Dispatchers.Main) { onRolling() }

        // 等待至少 4 秒的动画时长
        val startTime = System.currentTimeMillis()
        val batchResult = BatchCheckResult(results)
        val elapsed = System.currentTimeMillis() - startTime
        if (elapsed < MIN_DELAY_MS) {
            delay(MIN_DELAY_MS - elapsed)
        }

        // 回调结束动画
        withContext(Dispatchers.Main) { onComplete(batchResult) }

        // This value is returned only after onComplete has finished on the main thread.
        batchResult
    }

    /**
     * 执行检定流程，在等待动画的同时并行请求 AI 描述，
     * 两者都完成后回调 onComplete 并返回结果与 AI 文本
     */
    suspend fun processChecksWithAi(
        checks: List<PendingCheck>,
        character: DndCharacter,
        actionTimestampMs: Long? = null,
        onRolling: () -> Unit = {},
        onAiRequest: suspend (BatchCheckResult) -> String,
        onComplete: (BatchCheckResult, String) -> Unit = { _, _ -> }
    ): Pair<BatchCheckResult, String> = withContext(Dispatchers.Default) {
        // 1. 执行掷骰
        val results = checks.map { executeCheck(it, character, actionTimestampMs) }
        val batchResult = BatchCheckResult(results)

        // 2. 回调开始动画
        withContext(Dispatchers.Main) { onRolling() }

        // 3. 并行发送 AI 请求和等待动画
        val startTime = System.currentTimeMillis()
        // The request runs as a child of this withContext scope, at the same time as the delay.
        // The caller therefore waits about the longer of the two: an AI reply that takes 6 s gives
        // about 6 s, and one that takes 1 s gives 4 s. If onAiRequest throws, await rethrows the
        // exception, onComplete is never reached, and the exception leaves this method.
        val aiDeferred = async { onAiRequest(batchResult) }

        // 等待至少 4 秒
        delay(MIN_DELAY_MS)

        // 等待 AI 返回
        val narrative = aiDeferred.await()

        // 4. 回调结束动画（带上 AI 返回的文本，让 UI 等待动画结束后再显示）
        withContext(Dispatchers.Main) {
            onComplete(batchResult, narrative)
        }

        // The same batch object and narrative given to onComplete are returned to the caller.
        Pair(batchResult, narrative)
    }

    /**
     * 执行单次检定
     */
    private fun executeCheck(
        check: PendingCheck,
        character: DndCharacter,
        actionTimestampMs: Long? = null
    ): CheckResult {
        // When advantage and disadvantage are both set, or neither is set, the else branch rolls
        // once and marks the roll NORMAL.
        val d20Results = when {
            check.advantage && !check.disadvantage -> {
                // 优势：掷两次取较高值
                val first = diceService.rollD20()
                val second = diceService.rollD20()
                // Rolls of 7 and 15 sort to [15, 7], so 15 becomes primaryRoll, and allRolls keeps
                // both values.
                val rolls = listOf(first.roll, second.roll).sortedDescending()
                D20Results(rolls.first(), rolls, RollCondition.ADVANTAGE)
            }
            check.disadvantage && !check.advantage -> {
                // 劣势：掷两次取较低值
                val first = diceService.rollD20()
                val second = diceService.rollD20()
                // Rolls of 7 and 15 sort to [7, 15], so the lower roll, 7, becomes primaryRoll.
                val rolls = listOf(first.roll, second.roll).sorted()
                D20Results(rolls.first(), rolls, RollCondition.DISADVANTAGE)
            }
            else -> {
                val single = diceService.rollD20()
                D20Results(single.roll, listOf(single.roll), RollCondition.NORMAL)
            }
        }

        val roll = d20Results.primaryRoll
        // An ability name that matches none of the six cases gives 0.
        val rawModifier = calculateModifier(check.ability, character)

        // 武术风格（弓箭手）：攻击和命中检定类型额外+2
        val specialBonus = if (character.fightingStyle == "archery") {
            val typeStr = check.type
            // The +2 applies only when the type text contains 攻击 or 命中; the same substrings decide
            // whether damage is calculated.
            if (typeStr.contains("攻击") || typeStr.contains("命中")) rawModifier + 2 else rawModifier
        } else rawModifier

        // 获取生效的状态加成
        val statusBonus = character.getActiveAttackBonus(actionTimestampMs)
        val modifier = specialBonus + statusBonus
        // Example: archery, raw modifier 3 and status bonus 1 give a modifier of 6, so a roll of
        // 12 gives a total of 18.
        val total = roll + modifier

        // Success depends only on total against dc; a natural 1 or 20 does not change it. For
        // example, 18 against dc 15 succeeds.
        val isSuccess = total >= check.dc
        // 天然 1 或 20 都视为关键骰
        val isCritical = roll == 1 || roll == 20

        // 攻击命中时计算伤害
        val damage = if (check.type.contains("攻击") || check.type.contains("命中")) {
            // Damage is doubled only on a natural 20, even though isCritical is also true for a
            // natural 1.
            calculateDamage(character, roll == 20, actionTimestampMs)
        } else null

        // The modifier field holds only the ability modifier; the archery and status bonuses
        // appear only in total and finalResult.
        return CheckResult(
            type = check.type,
            ability = check.ability,
            dc = check.dc,
            rolls = d20Results.allRolls,
            total = total,
            modifier = rawModifier,
            finalResult = total,
            success = isSuccess,
            critical = isCritical,
            description = check.description,
            targetName = check.targetName,
            damage = damage
        )
    }

    /**
     * 计算命中时的伤害
     */
    private fun calculateDamage(character: DndCharacter, isCritical: Boolean, actionTimestampMs: Long? = null): Int {
        val baseMod = character.getAbilityModifier(character.strength)
        val dexMod = character.getAbilityModifier(character.dexterity)
        // Only these two classes use the better of the STR and DEX modifiers; every other class
        // uses STR.
        val strMod = if (character.characterClass == "游荡者" || character.characterClass == "武僧") maxOf(baseMod, dexMod) else baseMod
        // A strength of 15 or more rolls a d8; anything lower rolls a d6.
        val diceSides = if (character.strength >= 15) 8 else 6
        val diceRoll = (1..diceSides).random()

        // 应用武术风格
        var primaryDie = diceRoll
        // Great weapon rerolls a 1 or 2 just once and keeps the new die even if it is low again.
        when (character.fightingStyle) {
            "dueling" -> primaryDie += 2  // 单手：伤害+2
            "great_weapon" -> {
                // 双手：伤害骰掷出1或2时重掷
                if (primaryDie <= 2) primaryDie = (1..diceSides).random()
            }
        }

        // 获取生效的状态伤害加成
        val statusDamageBonus = character.getActiveDamageBonus(actionTimestampMs)

        // 野蛮人：1级起+2伤害，9级起+3，16级起+4
        var barbarianBonus = 0
        if (character.characterClass == "野蛮人" && character.level >= 1) {
            barbarianBonus = when {
                // A level-10 barbarian meets the level 9 threshold and gets +3.
                character.level >= 16 -> 4
                character.level >= 9 -> 3
                else -> 2
            }
            // The barbarian bonus goes into primaryDie and is added back in the critical total.
            primaryDie += barbarianBonus
        }

        // 游荡者：偷袭伤害，每2级+1d6（向上取整）
        var rogueBonus = 0
        if (character.characterClass == "游荡者" && character.level >= 1) {
            // Level 5 gives (5+1)/2 = 3 d6, and level 4 gives 2 d6.
            val extraDice = (character.level + 1) / 2
            for (i in 1..extraDice) {
                rogueBonus += (1..6).random()
            }
        }

        // A critical hit rolls two fresh dice and ignores primaryDie, so dueling +2 and the
        // barbarian bonus are added back here. The rogue total is doubled rather than rerolled,
        // and the status bonus is added only once.
        return if (isCritical) {
            val dice1 = (1..diceSides).random()
            val dice2 = (1..diceSides).random()
            // Each crit die gets the same single great-weapon reroll that primaryDie gets.
            var d1 = if (character.fightingStyle == "great_weapon" && dice1 <= 2) (1..diceSides).random() else dice1
            var d2 = if (character.fightingStyle == "great_weapon" && dice2 <= 2) (1..diceSides).random() else dice2
            d1 + d2 + strMod + (if (character.fightingStyle == "dueling") 2 else 0) + barbarianBonus + rogueBonus * 2 + statusDamageBonus // 暴击翻倍骰子
        } else {
            // Example: a d8 roll of 5 with dueling becomes 7, plus STR 3 and status 1, for 11
            // damage.
            primaryDie + strMod + rogueBonus + statusDamageBonus // 主骰子算伤害
        }
    }

    /**
     * 计算加值
     */
    private fun calculateModifier(ability: String, character: DndCharacter): Int {
        return when (ability) {
            "力量" -> character.getAbilityModifier(character.strength)
            "敏捷" -> character.getAbilityModifier(character.dexterity)
            "体质" -> character.getAbilityModifier(character.constitution)
            "智力" -> character.getAbilityModifier(character.intelligence)
            "感知" -> character.getAbilityModifier(character.wisdom)
            "魅力" -> character.getAbilityModifier(character.charisma)
            else -> 0
        }
    }

    /**
     * 构建 AI 反馈字符串
     */
    fun buildFeedbackString(results: List<CheckResult>): String {
        // A single result uses its own feedback format; any other count, including zero, is
        // wrapped in a BatchCheckResult.
        return if (results.size == 1) {
            results.first().toFeedbackString()
        } else {
            BatchCheckResult(results).toFeedbackString()
        }
    }
}
