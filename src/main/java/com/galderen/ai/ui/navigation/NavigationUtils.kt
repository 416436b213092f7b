/*
 * Rate-limits navigation with one shared timestamp that covers both back-stack pops and forward
 * navigation, so any accepted action blocks every other one for 500 ms of elapsed realtime. Each
 * method compares the clock with that stamp and updates it only when it goes ahead, and
 * resetDebounce clears it so the next call passes at once.
 */
package com.galderen.ai.ui.navigation

import android.os.SystemClock
import android.util.Log

import androidx.navigation.NavHostController

/**
 * 导航工具类
 * 提供防重复点击的导航方法
 */
object NavigationUtils {
    
    // 最后一次导航时间
    private var lastNavigationTime = 0L
    // 防抖间隔时间（毫秒）
    private const val DEBOUNCE_INTERVAL = 500L
    
    /**
     * 安全的 popBackStack
     * 在短时间内快速点击时只会执行一次
     * 
     * @param navController NavHostController实例
     * @return 是否成功执行了 popBackStack
     */
    fun popBackStackWithDebounce(navController: NavHostController): Boolean {
        val currentTime = SystemClock.elapsedRealtime()
        // For example, a press at 1200 ms after one accepted at 1000 ms gives 200 < 500, so it is
        // ignored.
        if (currentTime - lastNavigationTime < DEBOUNCE_INTERVAL) {
            Log.d("NavigationUtils", "Debounced: ignoring back press")
            return false
        }
        
        // 检查是否可以 pop
        val previousEntry = navController.previousBackStackEntry
        // A pop refused here leaves the stamp untouched, so a retry is not delayed.
        if (previousEntry == null) {
            Log.d("NavigationUtils", "No previous back stack entry, cannot pop")
            return false
        }
        
        lastNavigationTime = currentTime
        val result = navController.popBackStack()
        Log.d("NavigationUtils", "popBackStack result: $result")
        return result
    }
    
    /**
     * 带防抖的导航
     * @param navigate 导航操作
     * @return 是否执行了导航
     */
    fun navigateWithDebounce(navigate: () -> Unit): Boolean {
        val currentTime = SystemClock.elapsedRealtime()
        if (currentTime - lastNavigationTime < DEBOUNCE_INTERVAL) {
            return false
        }
        
        lastNavigationTime = currentTime
        navigate()
        return true
    }
    
    /**
     * 重置防抖计时器
     */
    fun resetDebounce() {
        lastNavigationTime = 0L
    }
}
