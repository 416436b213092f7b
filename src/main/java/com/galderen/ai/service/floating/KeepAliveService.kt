/*
 * Runs a self-reposting tick on the main looper for as long as FloatingWindowService.isRunning()
 * is true, and ends itself the first time it finds that check false. The companion's instance
 * field is set in onCreate and cleared in onDestroy, so isRunning() reports whether a service
 * object is alive, not whether a tick is pending. Only onCreate schedules the tick; later start
 * calls hit onStartCommand alone and never add a second loop.
 */
package com.galderen.ai.service.floating

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * 桌面人偶保活服务
 *
 * 桌面人偶运行期间每 10 秒广播 ACTION_KEEP_ALIVE，FloatingWindowService 收到后重新确认前台状态；
 * 桌面人偶已停止时自行结束。被销毁时广播 FLOATING_SERVICE_DIED，FloatingWindowService 收到后把它重新启动。
 */
class KeepAliveService : Service() {

    companion object {
        private const val TAG = "KeepAliveService"
        const val ACTION_KEEP_ALIVE = "com.galderen.ai.ACTION_KEEP_ALIVE"
        const val ACTION_FLOATING_SERVICE_DIED = "com.galderen.ai.FLOATING_SERVICE_DIED"
        private const val INTERVAL_MS = 10000L

        @Volatile
        private var instance: KeepAliveService? = null

        fun isRunning(): Boolean = instance != null

        /**
         * Any exception from startService (for example the platform refusing a background start)
         * is logged and swallowed, so the caller gets no failure signal.
         */
        fun start(context: Context) {
            try {
                context.startService(Intent(context, KeepAliveService::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start KeepAliveService", e)
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * The repost happens only after a successful broadcast; the stop branch returns first, so the
     * loop ends together with stopSelf.
     */
    private val keepAliveTick = object : Runnable {
        override fun run() {
            if (!FloatingWindowService.isRunning()) {
                Log.d(TAG, "FloatingWindowService not running, stopping keep-alive")
                stopSelf()
                return
            }
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(Intent(ACTION_KEEP_ALIVE).setPackage(packageName))
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        instance = this
        // The first broadcast comes one interval after creation: created at 0 s, first tick at 10
        // s, then 20 s, 30 s.
        handler.postDelayed(keepAliveTick, INTERVAL_MS)
    }

    /**
     * START_STICKY lets the system recreate the service after a kill; onCreate then restarts the
     * tick.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // The pending tick is removed before instance is cleared, so no tick runs on a destroyed
        // service.
        handler.removeCallbacks(keepAliveTick)
        instance = null
        // 桌面人偶仍在运行时通知它重新拉起本服务
        if (FloatingWindowService.isRunning()) {
            sendBroadcast(Intent(ACTION_FLOATING_SERVICE_DIED).setPackage(packageName))
        }
        super.onDestroy()
    }
}
