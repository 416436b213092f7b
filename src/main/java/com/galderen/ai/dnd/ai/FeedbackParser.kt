/*
 * Turns bracketed Chinese feedback tags in model output, such as [检定反馈：…] or [战斗反馈：…], into typed
 * data objects. parseFeedback is the entry point. It looks for the first known tag prefix, hands
 * the whole string to that tag's parser, and wraps a non-null result in the matching
 * ParsedFeedback case. Each parser runs its own regex with find(), so only the first occurrence of
 * its tag is read and any surrounding text is ignored. When there is no match, the parser returns
 * null or an empty list. When a toInt() call throws, for example on a number too large for Int,
 * the exception is caught, logged under TAG and also turned into null or an empty list.
 */
package com.galderen.ai.dnd.ai

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Has no instance fields; every call compiles its regex anew and works only on its argument.
 */
@Singleton
class FeedbackParser @Inject constructor() {

    companion object {
        /**
         * Tag for every failure that the public parsers log; parseBatchCheckItem fails silently.
         */
        private const val TAG = "FeedbackParser"
    }

    /**
     * 解析检定反馈
     * 格式：[检定反馈：{技能/属性}，{D20}，{成功/失败}，{是/否}，{检定类型}]
     */
    fun parseCheckFeedback(feedback: String): CheckFeedbackData? {
        // Example: "[检定反馈：运动，15，成功，否，力量检定]" gives type "力量检定", total 15, success true, critical
        // false and detail "运动".
        return try {
            val pattern = "\\[检定反馈：(.+?)，(\\d+)，(成功|失败)，(是|否)，(.+?)\\]".toRegex()
            val match = pattern.find(feedback)
            if (match != null) {
                val (skillOrAbility, d20, success, criticalStr, checkType) = match.destructured
                // The D20 field is digits only, so toInt() can fail only when the number is too
                // large for Int, which ends in the catch.
                CheckFeedbackData(
                    type = checkType.trim(),
                    total = d20.toInt(),
                    success = success == "成功",
                    critical = criticalStr == "是",
                    detail = skillOrAbility.trim()
                )
            } else null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析检定反馈失败: $feedback", e)
            null
        }
    }

    /**
     * 解析批量检定反馈
     * 格式：[批量检定：{数量}，{标签}，{检定类型}，{D20}，{成功/失败}，{是/否}#...]
     */
    fun parseBatchCheckFeedback(feedback: String): List<BatchCheckItem> {
        // Group 2 is greedy, so checksStr takes everything after the first "，" up to the last "]"
        // in the input, e.g. "力量，运动，15，成功，否" for "[批量检定：1，力量，运动，15，成功，否]".
        return try {
            val pattern = "\\[批量检定：(\\d+)，(.+)\\]".toRegex()
            val match = pattern.find(feedback)
            if (match != null) {
                val (count, checksStr) = match.destructured
                // Each "#" piece is parsed on its own and mapNotNull drops the ones that fail, so
                // the list can be shorter than the number of pieces, or empty.
                val checks = checksStr.split("#")
                checks.mapNotNull { parseBatchCheckItem(it) }
            } else emptyList()
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析批量检定反馈失败: $feedback", e)
            emptyList()
        }
    }

    /**
     * Needs at least five "，"-separated parts and reads them by position as type, ability, total,
     * success and critical; extra parts are ignored and a non-numeric total becomes 0. Example:
     * "力量，运动，15，成功，否" gives type "力量", ability "运动", total 15, success true.
     */
    private fun parseBatchCheckItem(checkStr: String): BatchCheckItem? {
        return try {
            val parts = checkStr.split("，")
            if (parts.size >= 5) {
                BatchCheckItem(
                    type = parts[0].trim(),
                    ability = parts[1].trim(),
                    total = parts[2].toIntOrNull() ?: 0,
                    success = parts[3].trim() == "成功",
                    critical = parts[4].trim() == "是"
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 解析战斗反馈（攻击）
     * 格式：[战斗反馈：未命中]
     *       [战斗反馈：伤害{数值}，{伤害类型}{最小值}/{最大值}，暴击！]
     *       [战斗反馈：伤害{数值}，{伤害类型}{最小值}/{最大值}]
     *       [战斗反馈：{命中/未命中}，{伤害数值}，{最小值}/{最大值}，{是/否}]
     */
    fun parseCombatFeedback(feedback: String): CombatFeedbackData? {
        // The shapes are tried in this order (bare miss, damage with crit marker, damage without
        // it, then the standard comma form), and the first that matches decides the result.
        return try {
            // 优先解析未命中的固定格式
            val missPattern = "\\[战斗反馈：未命中\\]".toRegex()
            // containsMatchIn() finds the miss tag anywhere in the string, so a miss tag inside
            // other text also takes this branch.
            if (missPattern.containsMatchIn(feedback)) {
                // A miss carries zero damage, zero HP values and no crit; no damage type is
                // passed.
                CombatFeedbackData(false, 0, 0, 0, false)
            } else {
                // 解析伤害反馈（带暴击标识）
                val damageWithCritPattern = "\\[战斗反馈：伤害(\\d+)，(.+?)(\\d+)/(\\d+)，暴击！\\]".toRegex()
                val damageWithCritMatch = damageWithCritPattern.find(feedback)
                if (damageWithCritMatch != null) {
                    val (damage, damageType, targetCurrentHp, targetMaxHp) = damageWithCritMatch.destructured
                    // The min/max pair is stored as the target's current and max HP, and hit is
                    // fixed to true here.
                    CombatFeedbackData(true, damage.toInt(), targetCurrentHp.toInt(), targetMaxHp.toInt(), true, damageType)
                } else {
                    // 解析伤害反馈（无暴击标识）
                    val damagePattern = "\\[战斗反馈：伤害(\\d+)，(.+?)(\\d+)/(\\d+)\\]".toRegex()
                    val damageMatch = damagePattern.find(feedback)
                    if (damageMatch != null) {
                        val (damage, damageType, targetCurrentHp, targetMaxHp) = damageMatch.destructured
                        CombatFeedbackData(true, damage.toInt(), targetCurrentHp.toInt(), targetMaxHp.toInt(), false, damageType)
                    } else {
                        // 标准格式：[战斗反馈：{命中/未命中}，{伤害数值}，{最小值}/{最大值}，{是否暴击}]
                        val pattern = "\\[战斗反馈：(命中|未命中)，(\\d+)，(\\d+)/(\\d+)，(是|否)\\]".toRegex()
                        val match = pattern.find(feedback)
                        if (match != null) {
                            val (hitStr, damage, targetCurrentHp, targetMaxHp, criticalStr) = match.destructured
                            CombatFeedbackData(
                                hit = hitStr == "命中",
                                damage = damage.toInt(),
                                targetCurrentHp = targetCurrentHp.toInt(),
                                targetMaxHp = targetMaxHp.toInt(),
                                critical = criticalStr == "是"
                            )
                        } else null
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析战斗反馈失败: $feedback", e)
            null
        }
    }

    /**
     * 解析伤害反馈
     * 格式：[伤害反馈：{伤害数值}，{伤害类型}，{最小值}，{最大值}，{是否暴击}]
     */
    fun parseDamageFeedback(feedback: String): DamageFeedbackData? {
        return try {
            // The last field may be 是/否 or an integer. DamageFeedbackData has no
            // fields for the min/max values or the critical flag, and the tag names no source or
            // reduction, so the damage value (0 when it is not a plain integer) counts as both raw
            // and actual damage.
            val pattern = "\\[伤害反馈：(.+?)，(.+?)，(\\d+)，(\\d+)，(是|否|\\d+)\\]".toRegex()
            val match = pattern.find(feedback)
            if (match != null) {
                val (damageValue, damageType, damageMin, damageMax, isCritical) = match.destructured
                // Example: "[伤害反馈：8，火焰，6，10，否]" gives damageType "火焰" and 8 as both raw and actual
                // damage, while a value of "8点" would give 0.
                val damage = damageValue.trim().toIntOrNull() ?: 0
                DamageFeedbackData(
                    source = "",
                    damageType = damageType.trim(),
                    rawDamage = damage,
                    reduction = 0,
                    actualDamage = damage
                )
            } else null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析伤害反馈失败: $feedback", e)
            null
        }
    }

    /**
     * 解析状态反馈
     * 格式：[状态反馈：{角色名}，{HP/法术位/生命骰变化}，{变化后数值}，{状态效果}]
     */
    fun parseStatusFeedback(feedback: String): StatusFeedbackData? {
        return try {
            // The change group tries a signed integer first and otherwise takes text up to the
            // next "，". Example: "[状态反馈：战士，-5，12/20，中毒]" gives attribute "战士", change "-5",
            // currentValue "12/20" and note "中毒", all kept as strings.
            val pattern = "\\[状态反馈：(.+?)，([+-]?\\d+|.+?)，(.+?)，(.+?)\\]".toRegex()
            val match = pattern.find(feedback)
            if (match != null) {
                val (targetName, changeType, changeValue, statusEffect) = match.destructured
                StatusFeedbackData(
                    attribute = targetName.trim(),
                    change = changeType.trim(),
                    currentValue = changeValue.trim(),
                    note = statusEffect.trim()
                )
            } else null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析状态反馈失败: $feedback", e)
            null
        }
    }

    /**
     * 解析规则反馈
     * 格式：[规则反馈：{规则名称}，{内容}]
     */
    fun parseRuleFeedback(feedback: String): RuleFeedbackData? {
        return try {
            // The name stops at the first "，", while the content is greedy: it keeps later commas
            // and runs to the last "]" in the input.
            val pattern = "\\[规则反馈：(.+?)，(.+)\\]".toRegex()
            val match = pattern.find(feedback)
            if (match != null) {
                val (ruleName, content) = match.destructured
                RuleFeedbackData(
                    type = ruleName.trim(),
                    content = content.trim()
                )
            } else null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析规则反馈失败: $feedback", e)
            null
        }
    }

    /**
     * 解析规则查询反馈
     * 格式：[规则查询：{规则名称}，{内容}]
     */
    fun parseRuleQueryFeedback(feedback: String): RuleQueryData? {
        return try {
            // Same two-field layout as parseRuleFeedback under the 规则查询 tag; the name becomes
            // keyword and the rest becomes result.
            val pattern = "\\[规则查询：(.+?)，(.+)\\]".toRegex()
            val match = pattern.find(feedback)
            if (match != null) {
                val (name, content) = match.destructured
                RuleQueryData(
                    keyword = name.trim(),
                    result = content.trim()
                )
            } else null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析规则查询反馈失败: $feedback", e)
            null
        }
    }

    /**
     * 解析物品反馈
     * 格式：[物品反馈：{添加/移除}，{物品名称}，{数量}，{说明}]
     */
    fun parseItemFeedback(feedback: String): ItemFeedbackData? {
        return try {
            // Example: "[物品反馈：添加，治疗药水，2，商人赠送]" gives action "添加" and quantity 2. The action is
            // kept as free text, so words other than 添加/移除 pass through unchanged.
            val pattern = "\\[物品反馈：(.+?)，(.+?)，(\\d+)，(.+?)\\]".toRegex()
            val match = pattern.find(feedback)
            if (match != null) {
                val (action, itemName, quantity, note) = match.destructured
                ItemFeedbackData(
                    action = action.trim(),
                    itemName = itemName.trim(),
                    quantity = quantity.toInt(),
                    note = note.trim()
                )
            } else null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析物品反馈失败: $feedback", e)
            null
        }
    }

    /**
     * 解析经验反馈
     * 格式：[经验反馈：{原因}，{旧XP}，{获得XP}，{新XP}]
     */
    fun parseExpFeedback(feedback: String): ExpFeedbackData? {
        return try {
            // The new XP is kept as text (nextLevel) and is not checked against old plus gained,
            // which is what currentTotal holds.
            val pattern = "\\[经验反馈：(.+?)，(\\d+)，(\\d+)，(.+?)\\]".toRegex()
            val match = pattern.find(feedback)
            if (match != null) {
                val (reason, oldXp, gainedXp, newXp) = match.destructured
                ExpFeedbackData(
                    action = reason.trim(),
                    value = gainedXp.toInt(),
                    currentTotal = oldXp.toInt() + gainedXp.toInt(),
                    nextLevel = newXp.trim()
                )
            } else null
        } catch (e: Exception) {
            android.util.Log.e(TAG, "解析经验反馈失败: $feedback", e)
            null
        }
    }

    /**
     * 通用解析方法：尝试解析所有类型的反馈
     */
    fun parseFeedback(feedback: String): ParsedFeedback? {
        // Only the first branch whose tag is present runs, so a string holding both a check and a
        // combat tag yields only the check. If that parser fails, no other tag is tried, and text
        // without any known tag gives null.
        return when {
            feedback.contains("[检定反馈：") -> {
                parseCheckFeedback(feedback)?.let { ParsedFeedback.Check(it) }
            }
            feedback.contains("[批量检定：") -> {
                val results = parseBatchCheckFeedback(feedback)
                // An empty batch, whether from no match or no valid item, is reported as null
                // rather than as an empty BatchCheck.
                if (results.isNotEmpty()) ParsedFeedback.BatchCheck(results) else null
            }
            feedback.contains("[战斗反馈：") -> {
                parseCombatFeedback(feedback)?.let { ParsedFeedback.Combat(it) }
            }
            feedback.contains("[伤害反馈：") -> {
                parseDamageFeedback(feedback)?.let { ParsedFeedback.Damage(it) }
            }
            feedback.contains("[状态反馈：") -> {
                parseStatusFeedback(feedback)?.let { ParsedFeedback.Status(it) }
            }
            feedback.contains("[规则反馈：") -> {
                parseRuleFeedback(feedback)?.let { ParsedFeedback.Rule(it) }
            }
            feedback.contains("[规则查询：") -> {
                parseRuleQueryFeedback(feedback)?.let { ParsedFeedback.RuleQuery(it) }
            }
            feedback.contains("[物品反馈：") -> {
                parseItemFeedback(feedback)?.let { ParsedFeedback.Item(it) }
            }
            feedback.contains("[经验反馈：") -> {
                parseExpFeedback(feedback)?.let { ParsedFeedback.Exp(it) }
            }
            else -> null
        }
    }
}
