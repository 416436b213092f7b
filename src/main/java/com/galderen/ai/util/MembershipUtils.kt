package com.galderen.ai.util

import android.content.Context

/**
 * 会员工具类
 * 把服务器返回的 VIP 等级保存到本地全局配置
 */
object MembershipUtils {

    private const val PREFS_NAME = "membership_prefs"
    private const val KEY_VIP_LEVEL = "vip_level"

    /**
     * 保存 VIP 等级
     */
    fun saveVipLevel(context: Context, vipLevel: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_VIP_LEVEL, vipLevel)
            .apply()
    }
}
