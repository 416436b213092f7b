package com.galderen.ai.data.local.entity

/**
 * 目标完成条件
 *
 * 定义目标的完成条件，支持多种条件类型
 *
 * @property type 条件类型
 * @property description 条件描述
 * @property targetValue 目标值
 * @property currentValue 当前值
 * @property isCompleted 是否已完成
 */
data class GoalCompletionCondition(
    val type: ConditionType,
    val description: String,
    val targetValue: Int,
    var currentValue: Int = 0,
    val isCompleted: Boolean = false
)
