/*
 * Turns a count of in-game seconds into a calendar label and splits an interval between two such
 * counts into days, hours, minutes and seconds.
 */
package com.galderen.ai.data.local.entity

/**
 * 游戏时间工具类
 */
object GameTimeUtils {
    
    /**
     * 格式化游戏时间显示
     */
    fun formatGameTime(totalSeconds: Long): String {
        val dayNames = listOf("春", "夏", "秋", "冬")
        val days = (totalSeconds / 86400).toInt()
        val hours = ((totalSeconds % 86400) / 3600).toInt()
        // Years have 360 days of four 90-day seasons, counted from year 1024; for example, 100000
        // seconds gives day 1 and hour 3, so year 1024, 春, day 2, 凌晨.
        val year = (days / 360) + 1024
        val dayOfYear = (days % 360)
        val seasonIndex = dayOfYear / 90
        val dayOfSeason = (dayOfYear % 90) + 1
        return "第三纪元${year}年${dayNames.getOrElse(seasonIndex) { "春" }}第${dayOfSeason}天 ${getTimeOfDay(hours)}"
    }
    
    private fun getTimeOfDay(hour: Int): String = when (hour) {
        in 0..5 -> "凌晨"
        in 6..8 -> "清晨"
        in 9..11 -> "上午"
        12 -> "正午"
        in 13..14 -> "午后"
        in 15..17 -> "下午"
        in 18..19 -> "傍晚"
        in 20..21 -> "夜晚"
        else -> "深夜"
    }
    
    /**
     * 计算时间差
     */
    fun getTimeDifference(startTime: Long, endTime: Long): TimePassageData {
        // If endTime is before startTime, every part comes out zero or negative, because Kotlin's
        // remainder keeps the sign of the dividend.
        val diffSeconds = (endTime - startTime).toInt()
        val days = diffSeconds / 86400
        val hours = (diffSeconds % 86400) / 3600
        val minutes = (diffSeconds % 3600) / 60
        val seconds = diffSeconds % 60
        return TimePassageData(days, hours, minutes, seconds)
    }
}
