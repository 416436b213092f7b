/*
 * Holds a duration split into units and converts it to seconds or a label.
 */
package com.galderen.ai.data.local.entity

data class TimePassageData(
    val days: Int = 0,
    val hours: Int = 0,
    val minutes: Int = 0,
    val seconds: Int = 0
) {
    /**
     * Example: 1 day and 2 hours gives 86400 + 7200 = 93600.
     */
    fun toTotalSeconds(): Int {
        return days * 24 * 60 * 60 + hours * 60 * 60 + minutes * 60 + seconds
    }
    
    /**
     * Shows only the largest nonzero unit, so 1 day 5 hours yields 1天.
     */
    fun toDescription(): String {
        return when {
            days > 0 -> "${days}天"
            hours > 0 -> "${hours}小时"
            minutes > 0 -> "${minutes}分钟"
            else -> "$seconds" + "秒"
        }
    }
}
