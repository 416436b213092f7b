/*
 * Syncs doll data through the activity's dollRepository and reports the uploaded, downloaded and
 * deleted counts only through the log.
 */
package com.galderen.ai

import android.util.Log

internal suspend fun MainActivity.syncDollsFromCloud() {
    val activity = this@syncDollsFromCloud
    run {
        // Exceptions are caught and logged rather than rethrown, and a failed result only logs a
        // warning, so the caller gets no signal either way.
        try {
            Log.d("MainActivity", "开始从云端同步人偶数据...")
            
            val result = activity.dollRepository.syncDollsWithCloud()
            
            if (result.success) {
                Log.d("MainActivity", "人偶数据同步成功: 上传=${result.uploadedCount}, 下载=${result.downloadedCount}, 删除=${result.deletedCount}")
            } else {
                Log.w("MainActivity", "人偶数据同步失败: ${result.message}")
            }
            
        } catch (e: Exception) {
            Log.e("MainActivity", "人偶数据同步异常: ${e.message}", e)
        }
    }
}
