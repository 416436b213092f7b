/*
 * Stateless helpers for class resources: maximums come from MpSpCalculator, a long rest restores
 * both values to their maximums, and a short rest adds half of each maximum, rounded up, capped at
 * that maximum.
 */
package com.galderen.ai.dnd.service

import com.galderen.ai.dnd.data.MpSpCalculator

/**
 * 职业资源管理器
 * 处理法力/神力初始化与更新
 *
 * 【休息恢复】
 * - 长休：法力/神力全满
 * - 短休：恢复上限的一半（向上取整）
 */
object ClassResourceManager {

    /**
     * 计算职业资源上限
     * @param characterClass 职业
     * @param level 等级
     * @param charismaModifier 魅力调整值（默认1）
     * @param maneuversCount 策略数量（默认0）
     */
    fun calculateMpSp(
        characterClass: String,
        level: Int,
        charismaModifier: Int = 1,
        maneuversCount: Int = 0
    ): Pair<Int, Int> {
        val result = MpSpCalculator.calculate(characterClass, level, charismaModifier, maneuversCount)
        return Pair(result.mpMax, result.spMax)
    }

    /**
     * 长休恢复职业资源
     */
    fun longRestMpSp(mpMax: Int, spMax: Int): Pair<Int, Int> = Pair(mpMax, spMax)

    /**
     * 短休恢复职业资源（恢复一半，向上取整）
     */
    fun shortRestMpSp(
        mpCurrent: Int, mpMax: Int,
        spCurrent: Int, spMax: Int
    ): Pair<Int, Int> {
        // For a non-negative max, (max + 1) / 2 is integer ceiling of half: mpMax 7 gives 4, so a
        // current of 5 becomes min(7, 9) = 7.
        val mpRecovery = (mpMax + 1) / 2
        val spRecovery = (spMax + 1) / 2
        return Pair(
            minOf(mpMax, mpCurrent + mpRecovery),
            minOf(spMax, spCurrent + spRecovery)
        )
    }
}
