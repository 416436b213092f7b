/*
 * Starts building the rule index when androidx.startup runs this initializer. create() gets the
 * singleton RuleIndexService from Hilt through the entry point interface and launches initialize()
 * on an IO coroutine. It then returns the service at once, so callers may receive it before the
 * index is ready. A false result or an exception from the build is only logged.
 */
package com.galderen.ai.initializer

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import com.galderen.ai.dnd.service.RuleIndexService
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 规则索引初始化器
 *
 * 用于在应用启动时初始化规则索引服务
 * 实现 androidx.startup.Initializer<T> 接口
 *
 * 初始化流程：
 * 1. 应用启动时自动调用 create() 方法
 * 2. 获取 RuleIndexService 实例
 * 3. 启动异步初始化
 *
 * 注意事项：
 * - 规则索引初始化是异步的，失败时使用降级方案
 */
class RuleIndexInitializer : Initializer<RuleIndexService> {

    companion object {
        private const val TAG = "RuleIndexInitializer"
    }

    /**
     * 初始化规则索引服务
     *
     * @param context 应用上下文
     * @return RuleIndexService 实例
     */
    override fun create(context: Context): RuleIndexService {
        Log.d(TAG, "开始初始化规则索引...")

        // 获取 Hilt 的 EntryPoint
        val appContext = context.applicationContext
        // Initializer instances are not created by Hilt, so the service is pulled from the
        // application-level component through this entry point instead of being injected.
        val entryPoint = EntryPointAccessors.fromApplication(
            appContext,
            RuleIndexEntryPoint::class.java
        )

        // 获取 RuleIndexService
        val ruleIndexService = entryPoint.ruleIndexService()

        // 在后台线程异步初始化
        CoroutineScope(Dispatchers.IO).launch {
            // The try covers both initialize() and the getIndexStats() call in the success log, so
            // an exception from either is logged instead of escaping the coroutine.
            try {
                val startTime = System.currentTimeMillis()

                // 构建索引
                val success = ruleIndexService.initialize()

                // Wall-clock duration of initialize() alone; for example, a start of 1000 and an
                // end of 1350 give 350 ms.
                val elapsedMs = System.currentTimeMillis() - startTime

                if (success) {
                    Log.d(TAG, "规则索引初始化成功: ${ruleIndexService.getIndexStats().totalChunks} 个块，耗时 ${elapsedMs}ms")
                } else {
                    Log.w(TAG, "规则索引初始化失败，将使用降级方案")
                }
            } catch (e: Exception) {
                Log.e(TAG, "规则索引初始化异常", e)
            }
        }

        // Returned without waiting for the launched job, and the ad hoc scope is not kept, so the
        // build cannot be awaited or cancelled through this method.
        return ruleIndexService
    }

    /**
     * 声明此 Initializer 依赖的其他 Initializers
     * 规则索引初始化没有依赖
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    /**
     * Hilt EntryPoint 接口
     *
     * 用于在 Initializer 中获取 Hilt 注入的依赖
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface RuleIndexEntryPoint {
        fun ruleIndexService(): RuleIndexService
    }
}
