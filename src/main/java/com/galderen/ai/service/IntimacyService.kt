/*
 * Adds intimacy points to a doll while capping how many can be earned per calendar day, and
 * reports the remaining daily allowance. Each public method loads the doll on the IO dispatcher
 * and works out today's earned total by comparing the stored last-update date with today's
 * yyyy-MM-dd string, so a stale date counts as zero without a separate reset write. addIntimacy
 * writes the new total, date and daily count in one repository call, and if the level label
 * changes it switches to the main thread to show a toast.
 */
package com.galderen.ai.service

import android.app.Application
import android.widget.Toast
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.repository.DollRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 亲密度服务
 * 
 * 管理亲密度增长逻辑：
 * 1. 每日亲密度上限10点
 * 2. 亲密度等级变化通知
 */
@Singleton
class IntimacyService @Inject constructor(
    private val dollRepository: DollRepository,
    private val application: Application
) {
    /**
     * DAILY_INTIMACY_MAX bounds the per-day sum of the clamped amounts across all addIntimacy
     * calls; INTIMACY_PER_CHAT is only the default amount.
     */
    companion object {
        /** 每日亲密度上限 */
        private const val DAILY_INTIMACY_MAX = 10
        
        /** 默认增加的亲密度 */
        private const val INTIMACY_PER_CHAT = 1
    }
    
    /**
     * 增加亲密度
     * @param dollId 宠物ID
     * @param amount 增加的亲密度（默认1）
     * @param source 亲密度来源（默认"unknown"）
     * @return 是否成功增加（false表示今日已达上限或未找到）
     */
    suspend fun addIntimacy(
        dollId: String,
        amount: Int = INTIMACY_PER_CHAT,
        source: String = "unknown"
    ): Boolean = withContext(Dispatchers.IO) {
        val doll = dollRepository.getDollByIdSync(dollId) ?: return@withContext false
        
        // 检查是否需要重置今日亲密度（新的一天）
        val today = getTodayDate()
        // A date mismatch means the stored daily count belongs to an earlier day, so it is treated
        // as 0; the stored field is only overwritten by the update below.
        val todayEarned = if (doll.intimacyLastUpdateDate == today) {
            doll.intimacyTodayEarned
        } else {
            0
        }
        
        // 检查是否超过每日上限
        if (todayEarned >= DAILY_INTIMACY_MAX) {
            return@withContext false
        }
        
        // 计算实际可增加的亲密度
        val actualAmount = minOf(amount, DAILY_INTIMACY_MAX - todayEarned)
        if (actualAmount <= 0) {
            return@withContext false
        }
        
        // 记录旧等级
        val oldLevel = doll.getIntimacyLevel()
        
        // 更新亲密度
        val newIntimacy = doll.intimacy + actualAmount
        val newLevel = Doll.getIntimacyLevel(newIntimacy)
        
        dollRepository.updateIntimacy(
            dollId = dollId,
            intimacy = newIntimacy,
            lastUpdateDate = today,
            todayEarned = todayEarned + actualAmount
        )
        
        // 检查是否升级，发送通知
        if (oldLevel != newLevel) {
            // Toast has to be shown from a thread with a Looper, hence the switch to Main.
            withContext(Dispatchers.Main) {
                showLevelUpToast(doll.name, newLevel)
            }
        }
        
        true
    }
    
    /**
     * 获取今日可增加的亲密度
     */
    suspend fun getRemainingIntimacyForToday(dollId: String): Int = withContext(Dispatchers.IO) {
        val doll = dollRepository.getDollByIdSync(dollId) ?: return@withContext 0
        val today = getTodayDate()
        
        val todayEarned = if (doll.intimacyLastUpdateDate == today) {
            doll.intimacyTodayEarned
        } else {
            0
        }
        
        maxOf(0, DAILY_INTIMACY_MAX - todayEarned)
    }
    
    /**
     * 检查今日是否已达亲密度上限
     */
    suspend fun isDailyMaxReached(dollId: String): Boolean = withContext(Dispatchers.IO) {
        // A missing doll counts as capped here, which matches the 0 returned by
        // getRemainingIntimacyForToday.
        val doll = dollRepository.getDollByIdSync(dollId) ?: return@withContext true
        val today = getTodayDate()
        
        val todayEarned = if (doll.intimacyLastUpdateDate == today) {
            doll.intimacyTodayEarned
        } else {
            0
        }
        
        todayEarned >= DAILY_INTIMACY_MAX
    }
    
    /**
     * 显示亲密度升级Toast提示
     */
    private fun showLevelUpToast(dollName: String, newLevel: String) {
        val message = "你和" + dollName + "成为了" + newLevel + "！"
        Toast.makeText(application, message, Toast.LENGTH_LONG).show()
    }
    
    /**
     * 获取今日日期字符串
     */
    private fun getTodayDate(): String {
        // Uses the device's default time zone, so the day boundary that resets the cap is local
        // midnight.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return dateFormat.format(Date())
    }
}
