package com.galderen.ai.util

import android.content.Context
import com.galderen.ai.data.remote.api.MembershipApi

/**
 * 会员等级的本地副本（SharedPreferences），供登录、会员页和悬浮窗同步
 */
object MembershipUtils {
    private const val PREFS_NAME = "membership_prefs"
    private const val KEY_VIP_LEVEL = "vip_level"

    fun saveVipLevel(context: Context, vipLevel: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_VIP_LEVEL, vipLevel).apply()
    }

    /**
     * Fetches the membership level from the backend and stores it; a failed reply leaves the stored
     * level as it was. Returns the level now stored.
     */
    suspend fun syncAndSaveVipLevel(context: Context, membershipApi: MembershipApi, authHeader: String): Int {
        val response = membershipApi.getMembershipInfo(authHeader)
        val info = response.data
        if (response.code == 200 && info != null) saveVipLevel(context, info.level)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_VIP_LEVEL, 0)
    }
}
