/*
 * Holds one resolved ability check or attack and renders it as a bracketed feedback line for the
 * AI context; toFeedbackString picks the combat or ability format only from keywords in type, not
 * from which optional target fields are filled.
 */
package com.galderen.ai.dnd.service

/**
 * 单个检定结果
 */
data class CheckResult(
    val type: String,         // "力量检定" 或 "命中"
    val ability: String,       // 力量/敏捷
    val dc: Int?,             // DC值（可能为空）
    val rolls: List<Int>,      // 骰子点数
    val total: Int,           // 总点数
    val modifier: Int,        // 调整值
    val finalResult: Int,     // 最终结果
    val success: Boolean,    // 是否成功
    val critical: Boolean,    // 是否大成功/大失败
    val description: String,  // 描述
    val targetName: String? = null,    // 目标名称（命中检定）
    val damage: Int? = null,           // 伤害值（命中检定成功时）
    val targetCurrentHp: Int? = null,  // 目标当前HP（命中检定）
    val targetMaxHp: Int? = null       // 目标最大HP（命中检定）
) {
    /**
     * 将检定结果转换为可注入AI上下文的反馈字符串
     */
    fun toFeedbackString(): String {
        // 判断是否为命中检定
        val isCombatCheck = type.contains("攻击") || type.contains("命中")
        
        return if (isCombatCheck) {
            toCombatFeedbackString()
        } else {
            toAbilityCheckFeedbackString()
        }
    }
    
    /**
     * 命中检定反馈字符串
     * 格式：[战斗反馈：伤害X，目标名当前/最大，暴击！]
     */
    private fun toCombatFeedbackString(): String {
        val targetInfo = targetName ?: "敌人"
        
        // A miss returns before damage and HP are read, so those fields may stay null on failure.
        if (!success) {
            return "[战斗反馈：未命中]"
        }
        
        // 构建目标HP信息
        val hpInfo = if (targetCurrentHp != null && targetMaxHp != null) {
            "$targetInfo$targetCurrentHp/$targetMaxHp"
        } else {
            targetInfo
        }
        
        // 暴击信息
        val criticalInfo = if (critical) "，暴击！" else ""
        
        // A hit with null damage prints a question mark instead of a number.
        val damageValue = damage?.toString() ?: "?"
        
        return "[战斗反馈：伤害${damageValue}，${hpInfo}${criticalInfo}]"
    }
    
    /**
     * 能力检定反馈字符串
     * 格式：[检定反馈：力量检定(力量) 成功：d20(14)+力量(3)=17 ≥ DC15]
     */
    private fun toAbilityCheckFeedbackString(): String {
        val result = if (success) "成功" else "失败"

        val rollDetails = StringBuilder().apply {
            // rolls must not be empty, since first() throws; only the first two rolls are printed,
            // so rolls [14, 9] with modifier 3 and finalResult 17 give d20(14),
            // d20(9)+ability(3)=17.
            append("d20(${rolls.first()})")
            if (rolls.size > 1) {
                append(", d20(${rolls[1]})")
            }
            append("+${ability}(${modifier})")
            append("=$finalResult")

            // 添加DC仅当DC不为null时
            dc?.let { dcValue ->
                append(" ${if (success) "≥" else "<"} DC$dcValue")
            }
        }.toString()

        val criticalInfo = when {
            critical && success -> "（大成功！）"
            critical && !success -> "（大失败！）"
            else -> ""
        }

        return "[检定反馈：$type($ability) $result$criticalInfo：$rollDetails]"
    }
}
