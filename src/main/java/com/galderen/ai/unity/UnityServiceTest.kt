package com.galderen.ai.unity

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Unity 服务 - 测试版本
 *
 * 所有 Unity 相关调用都会跳过
 */
class UnityServiceTest : Service() {

    companion object {
        private const val TAG = "UnityServiceTest"

        /**
         * Set in onCreate and cleared in onDestroy. start() never starts this service, so
         * isRunning stays false unless the service is started some other way.
         */
        @Volatile
        private var instance: UnityServiceTest? = null

        /**
         * 获取服务是否正在运行
         */
        fun isRunning(): Boolean = instance != null

        /**
         * 获取 UnityPlayer 实例 (测试版本始终返回 null)
         */
        fun getUnityPlayerInstance(): Any? = null

        /**
         * 启动服务 (测试版本 - 仅记录日志，不启动)
         */
        fun start(context: Context) {
            Log.d(TAG, "Unity is disabled, service start ignored")
        }

        /**
         * 停止服务 (测试版本 - 空实现)
         */
        fun stop(context: Context) {
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY means the system does not recreate this service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /**
     * 附加到 Activity (测试版本 - 空实现)
     */
    fun attachUnityToActivity(activity: Any): Boolean = false

    /**
     * 从 Activity 分离 (测试版本 - 空实现)
     */
    fun detachUnityFromActivity(): Boolean = true
}
