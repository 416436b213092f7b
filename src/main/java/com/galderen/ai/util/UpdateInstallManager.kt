/*
 * Decides whether an update-install prompt may appear today and records each prompt that is shown.
 * The state lives in SharedPreferences, keyed by a local date string. A caller checks
 * shouldShowInstallPrompt first, then calls recordInstallPromptShown after showing the prompt,
 * because only that call raises the day's count.
 */
package com.galderen.ai.util

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 待安装更新的提示节流：
 * - 用户选择"今天不再提醒"后，当天不再弹出安装提示；
 * - 每天最多提示 MAX_PROMPTS_PER_DAY 次。
 * 日期按设备本地时区计算，跨天后计数与"今天不再提醒"都自动失效。
 */
object UpdateInstallManager {

    private const val TAG = "UpdateInstallManager"
    private const val PREFS_NAME = "update_install_prefs"
    private const val KEY_SKIP_DATE = "skip_reminder_date"
    private const val KEY_PROMPT_DATE = "prompt_date"
    private const val KEY_PROMPT_COUNT = "prompt_count"

    // 每天最多提示次数
    private const val MAX_PROMPTS_PER_DAY = 3

    /**
     * Dates are compared as equal strings, so a date stored on any other day simply stops
     * matching.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * 是否应显示安装提示：今天未选择不再提醒，且今天的提示次数未达上限
     */
    fun shouldShowInstallPrompt(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = today()
        if (prefs.getString(KEY_SKIP_DATE, null) == today) {
            Log.d(TAG, "今天已选择不再提醒")
            return false
        }
        // A count saved on an earlier day is treated as zero: yesterday's 3 becomes 0 and the
        // prompt is allowed again. Today, a count of 0, 1 or 2 passes and 3 stops it.
        val count = if (prefs.getString(KEY_PROMPT_DATE, null) == today) prefs.getInt(KEY_PROMPT_COUNT, 0) else 0
        return count < MAX_PROMPTS_PER_DAY
    }

    /**
     * 记录一次已显示的安装提示（按天计数）
     */
    fun recordInstallPromptShown(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val today = today()
        val count = if (prefs.getString(KEY_PROMPT_DATE, null) == today) prefs.getInt(KEY_PROMPT_COUNT, 0) else 0
        prefs.edit()
            .putString(KEY_PROMPT_DATE, today)
            .putInt(KEY_PROMPT_COUNT, count + 1)
            .apply()
        Log.d(TAG, "今天第 ${count + 1} 次显示安装提示")
    }

    /**
     * 今天不再提醒
     */
    fun setDoNotRemindToday(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SKIP_DATE, today())
            .apply()
    }
}
