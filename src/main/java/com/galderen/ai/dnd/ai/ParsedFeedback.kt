package com.galderen.ai.dnd.ai

/**
 * AI响应的解析结果 - 强类型反馈
 *
 * 用于承载从AI响应中解析出的不同类型的反馈数据，实现强类型的反馈传递。
 */
sealed class ParsedFeedback {
    /** 批量检定反馈 */
    data class BatchCheck(val items: List<BatchCheckItem>) : ParsedFeedback()

    /** 经验变化反馈 */
    data class Exp(val data: ExpFeedbackData) : ParsedFeedback()

    /** 伤害反馈 */
    data class Damage(val data: DamageFeedbackData) : ParsedFeedback()

    /** 单次检定反馈 */
    data class Check(val data: CheckFeedbackData) : ParsedFeedback()

    /** Buff/Debuff状态反馈 */
    data class Status(val data: StatusFeedbackData) : ParsedFeedback()

    /** 物品操作反馈 */
    data class Item(val data: ItemFeedbackData) : ParsedFeedback()

    /** 战斗状态反馈 */
    data class Combat(val data: CombatFeedbackData) : ParsedFeedback()

    /** 规则反馈 */
    data class Rule(val data: RuleFeedbackData) : ParsedFeedback()

    /** 规则查询反馈 */
    data class RuleQuery(val data: RuleQueryData) : ParsedFeedback()
}
