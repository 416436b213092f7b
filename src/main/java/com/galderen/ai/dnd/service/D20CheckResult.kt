package com.galderen.ai.dnd.service

/**
 * D20检定结果
 */
data class D20CheckResult(
    val roll: Int,              // d20实际投掷结果（自然20/自然1判断用这个）
    val effectiveRoll: Int,     // 有效骰值（优势=max, 劣势=min, 正常=roll）
    val modifier: Int,          // 调整值
    val total: Int,             // 总值
    val condition: RollCondition,
    val rolls: List<Int>        // 所有骰子结果
) {
    /**
     * 检查是否成功
     * 注意：使用total（调整后总值），不是effectiveRoll！
     */
    fun isSuccess(dc: Int): Boolean = total >= dc

    /**
     * 是否自然20（看原始roll值）
     */
    fun isNatural20(): Boolean = roll == 20

    /**
     * 是否自然1（看原始roll值）
     */
    fun isNatural1(): Boolean = roll == 1
}
