package com.galderen.ai.data.local.entity

/**
 * Active effect
 * Tracks active buffs, debuffs, and status effects
 */
data class ActiveEffect(
    val id: String,
    val effectId: String,
    val name: String,
    val description: String? = null,
    val source: String,
    val casterName: String? = null,         // Who cast/caused this effect
    
    // Effect Properties
    val modifierType: String,               // "attack_bonus", "ac_bonus", "damage_bonus", etc.
    val modifierKey: String? = null,
    val modifierValue: Int,                 // +X or -X value
    
    // Timing
    val startTimeMs: Long,                  // When effect started (system time millis)
    val durationMs: Long,                   // Duration in milliseconds (<= 0 = permanent)
    val expiresOnLongRest: Boolean = false, // Expires on long rest
    
    // Stacking
    val canStack: Boolean = false,
    val maxStacks: Int = 1,
    
    // Condition Type
    val isConcentration: Boolean = false,   // Requires concentration to maintain
    val isActive: Boolean = true
) {
    companion object {
        // Modifier types
        const val MOD_ATTACK_BONUS = "attack_bonus"
        const val MOD_DAMAGE_BONUS = "damage_bonus"
        const val MOD_AC_BONUS = "ac_bonus"
        const val MOD_SKILL_BONUS = "skill_bonus"
        const val MOD_SAVE_BONUS = "save_bonus"
        
        // Duration helpers (in milliseconds)
        fun minutes(minutes: Int) = minutes * 60000L
        /**
         * 3600000L makes the product Long, so large hour counts don't overflow Int.
         */
        fun hours(hours: Int) = hours * 3600000L
        /**
         * One round counts as one minute, so 3 rounds give 180000 ms.
         */
        fun fromRounds(rounds: Int) = minutes(rounds)
    }
    
    /**
     * Check if effect has expired
     */
    fun isExpired(currentTimeMs: Long = System.currentTimeMillis()): Boolean {
        // Checked first, so an inactive effect counts as expired even when permanent.
        if (!isActive) return true
        if (durationMs <= 0) return false  // Infinite duration
        val endTime = startTimeMs + durationMs
        // Inclusive: at exactly startTimeMs + durationMs the effect is already expired.
        return currentTimeMs >= endTime
    }
    
    /**
     * Get remaining duration description
     */
    fun getRemainingTimeDescription(currentTimeMs: Long = System.currentTimeMillis()): String {
        if (durationMs <= 0) return "永久"
        val remaining = (startTimeMs + durationMs) - currentTimeMs
        if (remaining <= 0) return "已过期"
        
        // Integer division truncates each unit: 90000 ms left gives 90 seconds, shown as "1分钟".
        val seconds = remaining / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        
        return when {
            seconds < 60 -> "${seconds}秒"
            minutes < 60 -> "${minutes}分钟"
            // Only the largest whole unit is shown, so 47 hours shows as "1天".
            hours < 24 -> "${hours}小时"
            else -> "${hours / 24}天"
        }
    }
}
