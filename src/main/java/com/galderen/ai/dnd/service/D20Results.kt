package com.galderen.ai.dnd.service

/**
 * 内部用于保存d20投掷结果的辅助类
 */
data class D20Results(
    val primaryRoll: Int,       // 主投掷结果（用于总值计算）
    val allRolls: List<Int>,    // 所有投掷结果
    val condition: RollCondition
)
