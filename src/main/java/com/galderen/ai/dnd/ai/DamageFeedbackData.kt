package com.galderen.ai.dnd.ai

/**
 * Контекст урона для обратной связи ИИ.
 */
data class DamageFeedbackData(
    val source: String,      // источник урона
    val damageType: String,  // тип урона
    val rawDamage: Int,
    val reduction: Int,
    val actualDamage: Int    // итоговый урон
)
