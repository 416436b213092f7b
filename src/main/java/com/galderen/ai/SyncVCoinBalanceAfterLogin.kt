/*
 * Syncs the user's V-coin balance after login, logging any exception instead of propagating it.
 */
package com.galderen.ai

import android.util.Log

internal suspend fun MainActivity.SyncVCoinBalanceAfterLogin() {
    try {
        Log.d("MainActivity", "[VCOIN] 登录成功，开始同步V币余额")
        syncUserVCoinBalance()
    } catch (e: Exception) {
        Log.e("MainActivity", "[VCOIN] 登录后同步V币余额失败", e)
    }
}
