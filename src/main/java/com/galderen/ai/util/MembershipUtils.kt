package com.galderen.ai.util

import android.content.Context
import android.util.Log
import com.galderen.ai.data.remote.api.MembershipApi

/**
 * 会员等级本地缓存（SharedPreferences），与 UserProfilePreferences 的 vip_level 并存
 */
object MembershipUtils {

    private const val TAG = "MembershipUtils"
    private const val PREFS_NAME = "membership_prefs"
    private const val KEY_VIP_LEVEL = "vip_level"

    /**
     * 保存会员等级
     */
    fun saveVipLevel(context: Context, vipLevel: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_VIP_LEVEL, vipLevel)
            .apply()
        Log.d(TAG, "保存会员等级: $vipLevel")
    }

    /**
     * 从服务器获取会员信息（api/membership/info）并保存等级；失败时保留原值
     */
    suspend fun syncAndSaveVipLevel(context: Context, membershipApi: MembershipApi, authHeader: String) {
        try {
            val response = membershipApi.getMembershipInfo(authHeader)
            val info = response.data
            if (response.code == 200 && info != null) {
                saveVipLevel(context, info.level)
            } else {
                Log.w(TAG, "获取会员信息失败: ${response.code} ${response.message}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "同步会员等级异常", e)
        }
    }
}
