/*
 * Turns a running count of in-game seconds into calendar text on a fixed 360-day year of four
 * 90-day seasons, counted from year 1024, and into time-of-day labels. It also splits the gap
 * between two timestamps into days, hours, minutes and seconds. Free-text actions are matched
 * against keyword lists to give a time cost, and that cost is turned into short narrative phrases.
 * The service keeps no mutable state, so its methods can be called in any order, but
 * estimateTimePassage returns random durations for several kinds of action.
 */
package com.galderen.ai.dnd.service

import com.galderen.ai.data.local.entity.TimePassageData
import javax.inject.Inject
import kotlin.random.Random
import javax.inject.Singleton

/**
 * 时间服务
 * 负责游戏时间的格式化、时间差计算、自然语言描述
 */
@Singleton
class TimeService @Inject constructor() {
    
    companion object {
        // 游戏内时间常量
        const val SECONDS_PER_MINUTE = 60
        const val SECONDS_PER_HOUR = 3600
        /**
         * The calendar math divides by these, so changing one shifts every formatted date and
         * every duration split.
         */
        const val SECONDS_PER_DAY = 86400
        
        // 默认开始时间（第三纪元 1024年春季）
        const val DEFAULT_START_YEAR = 1024
        const val DEFAULT_START_SEASON = 0  // 0=春, 1=夏, 2=秋, 3=冬
        const val DEFAULT_START_DAY = 1
        const val DAYS_PER_SEASON = 90
        const val DAYS_PER_YEAR = 360
    }
    
    // 季节名称
    private val seasons = listOf("春", "夏", "秋", "冬")
    
    // 时辰描述
    private val timeOfDayDescriptions = mapOf(
        0..5 to "凌晨",
        6..8 to "清晨",
        9..11 to "上午",
        12..12 to "正午",
        13..14 to "午后",
        15..17 to "下午",
        18..19 to "傍晚",
        20..21 to "夜晚",
        22..23 to "深夜"
    )
    
    /**
     * 格式化游戏时间为易读字符串
     * @param totalSeconds 总游戏秒数
     * @return 格式化的时间字符串，如 "第三纪元1024年春第15天 午后"
     */
    fun formatGameTime(totalSeconds: Long): String {
        // Worked example: 100 days plus 13 hours is 8,683,200 seconds, giving totalDays 100 and
        // hour 13, which becomes year 1024, season index 1, day 11 and the 13..14 time-of-day
        // label.
        val totalDays = (totalSeconds / SECONDS_PER_DAY).toInt()
        val seconds = (totalSeconds % SECONDS_PER_DAY).toInt()
        val hour = seconds / SECONDS_PER_HOUR
        
        val year = DEFAULT_START_YEAR + totalDays / DAYS_PER_YEAR
        val dayOfYear = totalDays % DAYS_PER_YEAR
        val seasonIndex = dayOfYear / DAYS_PER_SEASON
        val dayOfSeason = (dayOfYear % DAYS_PER_SEASON) + 1
        
        // Any season index outside 0..3 falls back to the first season instead of throwing.
        val season = seasons.getOrElse(seasonIndex) { "春" }
        val timeOfDay = getTimeOfDayDescription(hour)
        
        return "第三纪元${year}年${season}第${dayOfSeason}天 $timeOfDay"
    }
    
    /**
     * 格式化仅日期部分
     */
    fun formatGameDate(totalSeconds: Long): String {
        val totalDays = (totalSeconds / SECONDS_PER_DAY).toInt()
        val year = DEFAULT_START_YEAR + totalDays / DAYS_PER_YEAR
        val dayOfYear = totalDays % DAYS_PER_YEAR
        val seasonIndex = dayOfYear / DAYS_PER_SEASON
        val dayOfSeason = (dayOfYear % DAYS_PER_SEASON) + 1
        
        val season = seasons.getOrElse(seasonIndex) { "春" }
        
        return "第三纪元${year}年${season}第${dayOfSeason}天"
    }
    
    /**
     * 计算时间差
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return TimePassageData 包含日、时、分、秒的数据类
     */
    fun getTimeDifference(startTime: Long, endTime: Long): TimePassageData {
        // The difference is narrowed to Int, so gaps larger than Int.MAX_VALUE seconds (about 68
        // years) wrap before they are split.
        val diff = (endTime - startTime).toInt()
        
        // Example: a diff of 90061 gives 1 day, then 3661 left, which is 1 hour, 1 minute and 1
        // second; a negative diff gives components that are all zero or negative, because division
        // truncates toward zero.
        val days = diff / SECONDS_PER_DAY
        val remainingAfterDays = diff % SECONDS_PER_DAY
        val hours = remainingAfterDays / SECONDS_PER_HOUR
        val remainingAfterHours = remainingAfterDays % SECONDS_PER_HOUR
        val minutes = remainingAfterHours / SECONDS_PER_MINUTE
        val seconds = remainingAfterHours % SECONDS_PER_MINUTE
        
        return TimePassageData(
            days = days,
            hours = hours,
            minutes = minutes,
            seconds = seconds
        )
    }
    
    /**
     * 估算行动耗时
     * @param action 行动描述
     * @param context 上下文信息（如移动速度）
     * @return TimePassageData 估算的时间流逝
     */
    fun estimateTimePassage(
        action: String,
        context: TimeContext? = null
    ): TimePassageData {
        // Lowercasing only changes Latin letters, such as the "km" unit; the Chinese keywords are
        // unaffected.
        val lowerAction = action.lowercase()
        
        // The first matching check wins, so the order is a priority order: text holding both a
        // dialogue keyword and a travel keyword is costed as dialogue. Random.nextInt excludes its
        // upper bound, which is why the bounds are written as 120, 31, 9 and 61.
        return when {
            // 对话：10-119秒
            isDialogue(lowerAction) -> TimePassageData(seconds = Random.nextInt(10, 120))
            
            // 简单交互：拔剑、闪躲：6秒
            isImmediateAction(lowerAction) -> TimePassageData(seconds = 6)
            
            // 搜索/调查：10-30分钟
            isInvestigation(lowerAction) -> TimePassageData(minutes = Random.nextInt(10, 31))
            
            // 详细制作：1-8小时
            isCrafting(lowerAction) -> TimePassageData(hours = Random.nextInt(1, 9))
            
            // 短休：1小时
            isShortRest(lowerAction) -> TimePassageData(hours = 1)
            
            // 长休：8小时
            isLongRest(lowerAction) -> TimePassageData(hours = 8)
            
            // 移动：基于文本中的距离
            isTravel(lowerAction) -> estimateTravelTime(lowerAction, context)
            
            // 休息/吃饭：30-60分钟
            isBreak(lowerAction) -> TimePassageData(minutes = Random.nextInt(30, 61))
            
            // 攻击/施法：6秒（一个回合）
            isCombat(lowerAction) -> TimePassageData(seconds = 6)
            
            // 默认：5分钟
            else -> TimePassageData(minutes = 5)
        }
    }
    
    /**
     * 生成自然语言时间描述
     * @param passage 时间流逝数据
     * @return 自然语言描述，如 "约莫过了2个时辰" / "片刻之后" / "转眼间"
     */
    fun generateTimeDescription(passage: TimePassageData): String {
        // Only the largest non-zero unit is reported, so 1 day and 5 hours reads as just the day
        // count, and the hour count is printed directly as the number of 时辰.
        return when {
            passage.days > 0 -> "${passage.days}天过去"
            passage.hours > 0 -> "约莫过了${passage.hours}个时辰"
            passage.minutes > 0 -> "${passage.minutes}分钟后"
            // Any remaining passage of 10 seconds or less, including zero, falls through to the
            // last phrase.
            passage.seconds > 10 -> "片刻之后"
            else -> "转眼间"
        }
    }
    
    /**
     * 触发自然语言描述（用于叙事）
     * @param oldTime 旧时间
     * @param newTime 新时间
     * @param location 当前地点
     * @return 自然语言叙事描述
     */
    fun generateNarrativeImpact(
        oldTime: Long,
        newTime: Long,
        location: String? = null
    ): String {
        // Only the hour within the day is compared, so the day count between the two times does
        // not affect the first four checks.
        val oldHour = ((oldTime % SECONDS_PER_DAY) / SECONDS_PER_HOUR).toInt()
        val newHour = ((newTime % SECONDS_PER_DAY) / SECONDS_PER_HOUR).toInt()
        
        return when {
            // Checks run from dawn to dusk, so going from hour 5 to hour 13 reports sunrise, not
            // noon.
            oldHour < 6 && newHour >= 6 -> "太阳从地平线升起，新的一天开始了"
            oldHour < 12 && newHour >= 12 -> "太阳升至头顶，正午时分"
            oldHour < 18 && newHour >= 18 -> "夕阳西下，夜幕降临"
            // This branch fires only when the hour wraps past midnight and newHour is before 6.
            oldHour > newHour && newHour < 6 -> "深夜的寂静笼罩大地"
            // Reached only when no hour boundary matched, for example a jump of more than a day
            // that lands at an hour later than the start; otherwise an empty string is returned.
            newTime - oldTime > SECONDS_PER_DAY -> {
                if (location != null) {
                    "当你回到$location，发现已是另一番景象"
                } else {
                    "时间悄然流逝，周围的景象已发生变化"
                }
            }
            else -> ""
        }
    }
    
    /**
     * 判断时间触发条件
     * @param currentTime 当前时间
     * @param triggerTime 触发时间
     * @param toleranceMinutes 容差（分钟）
     * @return 是否应该触发
     */
    fun isTimeTriggered(
        currentTime: Long,
        triggerTime: Long,
        toleranceMinutes: Int = 5
    ): Boolean {
        // The window is inclusive on both sides: with the default of 5 it fires from 300 seconds
        // before to 300 seconds after triggerTime.
        return kotlin.math.abs(currentTime - triggerTime) <= toleranceMinutes * SECONDS_PER_MINUTE
    }
    
    // ==================== Private Helpers ====================
    
    private fun getTimeOfDayDescription(hour: Int): String {
        // mapOf keeps insertion order, so ranges are tested from midnight onward; an hour outside
        // 0..23 matches nothing and gets the last label.
        return timeOfDayDescriptions.entries.find { hour in it.key }?.value ?: "深夜"
    }
    
    /**
     * Each keyword check below is a plain substring test, so a keyword counts wherever it appears
     * inside a longer phrase.
     */
    private fun isDialogue(action: String): Boolean {
        val keywords = listOf("说", "问", "回答", "交谈", "告诉", "询问", "对话", "聊")
        return keywords.any { action.contains(it) }
    }
    
    private fun isImmediateAction(action: String): Boolean {
        val keywords = listOf("拔剑", "闪躲", "格挡", "捡起", "放下", "开门", "关门")
        return keywords.any { action.contains(it) }
    }
    
    private fun isInvestigation(action: String): Boolean {
        val keywords = listOf("搜索", "调查", "检查", "寻找", "侦查", "感知", "察觉")
        return keywords.any { action.contains(it) }
    }
    
    private fun isCrafting(action: String): Boolean {
        val keywords = listOf("制作", "研究", "抄写", "调配", "锻造", "书写", "阅读")
        return keywords.any { action.contains(it) }
    }
    
    private fun isShortRest(action: String): Boolean {
        return action.contains("短休") || action.contains("小憩") || action.contains("休息一小时")
    }
    
    private fun isLongRest(action: String): Boolean {
        return action.contains("长休") || action.contains("睡觉") || action.contains("过夜") || action.contains("宿营")
    }
    
    private fun isTravel(action: String): Boolean {
        val keywords = listOf("前往", "去", "走到", "旅行", "赶路", "移动", "前往", "返回")
        return keywords.any { action.contains(it) }
    }
    
    private fun isBreak(action: String): Boolean {
        val keywords = listOf("吃饭", "用餐", "喝水", "休整", "停下来", "休息一会儿")
        return keywords.any { action.contains(it) }
    }
    
    private fun isCombat(action: String): Boolean {
        val keywords = listOf("攻击", "施法", "战斗", "打击", "射击", "挥砍")
        return keywords.any { action.contains(it) }
    }
    
    /**
     * The travel cost comes from a distance in the text divided by the context speed, with 4 used
     * when no context is given.
     */
    private fun estimateTravelTime(action: String, context: TimeContext?): TimePassageData {
        // 基于距离估算，默认速度为4
        val distance = extractDistance(action)
        if (distance != null) {
            // Example: "12 公里" with no context gives 12 / 4 = 3 hours; the quotient is truncated,
            // and coerceAtLeast raises any result below 1 to one hour.
            val hours = (distance / (context?.movementSpeed ?: 4)).toInt()
            return TimePassageData(hours = hours.coerceAtLeast(1))
        }
        // Text with no distance and a number always costs two hours.
        return TimePassageData(hours = 2) // 默认2小时
    }
    
    private fun extractDistance(action: String): Double? {
        // 尝试从文本中提取距离数值
        val regex = Regex("""(\d+)\s*(公里|km|里|英里)""")
        // Only the first match is used, and only its whole-number digits; the unit is captured but
        // ignored, so 10 km and 10 英里 give the same time.
        return regex.find(action)?.groupValues?.get(1)?.toDoubleOrNull()
    }
}
