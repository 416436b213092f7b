package com.galderen.ai.data.local.entity

/**
 * Запись кулдауна навыка: сколько раз его можно использовать, сколько уже
 * использовано и когда счётчик сбрасывается ([resetOn]).
 */
data class CooldownEntry(
    val skillId: String,
    val maxUses: Int,
    val usedCount: Int = 0,
    val resetOn: String = "short_rest",
) {
    /**
     * Clamped to zero: maxUses 2 with usedCount 3 gives 0, not -1.
     */
    val remaining: Int get() = (maxUses - usedCount).coerceAtLeast(0)
    fun isExhausted(): Boolean = remaining <= 0
}
