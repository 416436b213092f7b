/*
 * Keeps one process-wide UnityPlayer in companion-object state, so different activities can show
 * the same Unity view. The player is created lazily by the first attachUnityToActivity call, using
 * that caller's context. Each attach moves the player into the given container, resumes it and
 * gives it focus, then posts callbacks that make the surface transparent, refresh layout and
 * re-send surfaceCreated through reflection. detachUnityFromActivity pauses the player and
 * unparents it but keeps it for reuse. onDestroy quits it and clears the shared reference, so the
 * next attach after a stop builds a new player.
 */
package com.galderen.ai.unity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.NotificationCompat
import com.unity3d.player.UnityPlayer
import com.galderen.ai.R

/**
 * Unity 人偶全局服务 (使用 Unity UnityPlayer)
 *
 * 职责:
 * 1. 管理 UnityPlayer 生命周期
 * 2. 将 UnityPlayer 附加到指定 Activity
 */
class UnityServiceManager : Service() {

    companion object {
        private const val TAG = "UnityServiceManager"
        private const val NOTIFICATION_ID = 2001
        private const val CHANNEL_ID = "unity_service_channel"

        /**
         * Set in onCreate and cleared in onDestroy, so isRunning reports whether a service object
         * is currently alive.
         */
        @Volatile
        private var instance: UnityServiceManager? = null

        // UnityPlayer 静态实例，供其他 Activity 获取和附加
        @Volatile
        private var _unityPlayer: UnityPlayer? = null
        /**
         * Read-only access to the shared player: only attachUnityToActivity creates it and only
         * onDestroy clears it, so this is null before the first attach and after the service is
         * destroyed.
         */
        val unityPlayer: UnityPlayer? get() = _unityPlayer

        /**
         * 获取服务是否正在运行
         */
        fun isRunning(): Boolean = instance != null

        /**
         * 获取 Unity 是否已初始化
         */
        fun isUnityInitialized(): Boolean = _unityPlayer != null

        /**
         * 启动服务
         */
        fun start(context: Context) {
            val intent = Intent(context, UnityServiceManager::class.java)
            // Uses an explicit intent; if the service is already running, Android does not create
            // a new instance and only delivers another onStartCommand.
            context.startService(intent)
        }

        /**
         * 停止服务
         */
        fun stop(context: Context) {
            val intent = Intent(context, UnityServiceManager::class.java)
            // Stopping leads to onDestroy, which quits the shared player, so any later attach
            // starts again from a new UnityPlayer.
            context.stopService(intent)
        }

        /**
         * 将 UnityPlayer 附加到指定的 Activity
         * UnityPlayer 尚未创建时，使用传入的 Activity context 创建
         * @return 是否成功附加
         */
        fun attachUnityToActivity(container: ViewGroup, context: Context): Boolean {
            return try {
                // Created only once; later attaches reuse the existing player even from another
                // activity, so it keeps the context of whichever caller created it.
                if (_unityPlayer == null) {
                    Log.d(TAG, "UnityPlayer not initialized, creating with Activity context...")
                    // 使用 Activity 的 context，而不是 Service 的 context
                    _unityPlayer = UnityPlayer(context)
                    Log.d(TAG, "UnityPlayer created: $_unityPlayer")
                }

                val player = _unityPlayer ?: run {
                    Log.e(TAG, "UnityPlayer is null, cannot attach")
                    return false
                }

                Log.d(TAG, "Attaching UnityPlayer to Activity...")

                // 从旧的父容器中移除
                (player.parent as? ViewGroup)?.removeView(player)

                // 设置布局参数，让 Unity 填满容器
                val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // 设置 Unity 透明属性
                player.setBackgroundColor(android.graphics.Color.TRANSPARENT)

                // 添加到容器
                container.addView(player, layoutParams)

                // 恢复运行并让 Unity 获取焦点
                player.resume()
                player.requestFocus()
                // Tells the player its window has focus, since moving it between containers does
                // not deliver that event to it directly.
                player.windowFocusChanged(true)

                // 延迟通知 Unity Surface 已创建
                player.postDelayed({
                    try {
                        val surfaceView = player.getChildAt(0)
                        if (surfaceView is android.view.SurfaceView) {
                            val surface = surfaceView.holder.surface
                            if (surface != null && surface.isValid) {
                                Log.d(TAG, "Notifying Unity of surface creation")
                                // 通过反射重新调用 surfaceCreated
                                val surfaceCreatedMethod = UnityPlayer::class.java.getDeclaredMethod("surfaceCreated", android.view.SurfaceHolder::class.java)
                                surfaceCreatedMethod.isAccessible = true
                                surfaceCreatedMethod.invoke(player, surfaceView.holder)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error notifying Unity of surface creation", e)
                    }
                }, 100)

                // 设置 SurfaceView 透明
                player.post {
                    try {
                        val surfaceView = player.getChildAt(0)
                        if (surfaceView is android.view.SurfaceView) {
                            // 设置 SurfaceView 透明
                            surfaceView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            // TRANSLUCENT gives the surface an alpha channel, so areas Unity
                            // leaves transparent show the views behind the container.
                            surfaceView.holder.setFormat(android.graphics.PixelFormat.TRANSLUCENT)
                            Log.d(TAG, "SurfaceView background set to transparent")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error setting SurfaceView background", e)
                    }
                }

                // 强制刷新 UnityPlayer 和 SurfaceView
                player.post {
                    try {
                        // 触发重新布局和重绘
                        player.requestLayout()
                        player.invalidate()
                        // 也刷新子视图 (SurfaceView)
                        val surfaceView = player.getChildAt(0)
                        // These logs record the surface state for diagnosis; only the
                        // requestLayout and invalidate calls affect the view.
                        Log.d(TAG, "SurfaceView: $surfaceView, visibility: ${surfaceView?.visibility}")
                        surfaceView?.requestLayout()
                        surfaceView?.invalidate()
                        if (surfaceView is android.view.SurfaceView) {
                            val holder = surfaceView.holder
                            Log.d(TAG, "SurfaceView holder: $holder, surface: ${surfaceView.holder.surface}")
                        }
                        Log.d(TAG, "UnityPlayer surface refreshed")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error refreshing Unity surface", e)
                    }
                }

                Log.d(TAG, "UnityPlayer attached to Activity successfully")
                // True only means the view was added and resumed; the posted callbacks run later,
                // and their failures are logged without changing this result.
                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to attach UnityPlayer to Activity", e)
                // Any exception from creating the player or adding it to the container ends here
                // as false.
                false
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        // Only the service instance is recorded here; the player itself is not created until an
        // activity attaches.
        instance = this

        // UnityPlayer 在首次调用 attachUnityToActivity 时创建
        Log.d(TAG, "UnityServiceManager started, UnityPlayer will be initialized on first attach")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // START_STICKY lets the system recreate the service after its process is killed, and it
        // may then pass a null intent. A recreated process has no player until the next attach.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // 清理 UnityPlayer
        _unityPlayer?.let {
            try {
                // Quitting shuts the Unity runtime down, so this player cannot be reused after
                // this point.
                it.quit()
                Log.d(TAG, "UnityPlayer quit successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Error quitting UnityPlayer", e)
            }
        }
        // Cleared even when quit threw, so isUnityInitialized turns false and the next attach
        // creates a new player.
        _unityPlayer = null
        instance = null
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Unity 服务",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持 Unity 人偶服务运行"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        // Registers a low-importance channel with no launcher badge. On Android 8 and later,
        // notifications posted to CHANNEL_ID are only shown once this has run.
        notificationManager?.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        // Builds an ongoing notification that the user cannot swipe away, on CHANNEL_ID with low
        // priority.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("人偶服务运行中")
            .setContentText(getString(R.string.unity_doll_ready))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * 从 Activity 分离 UnityPlayer
     */
    fun detachUnityFromActivity(): Boolean {
        return try {
            val player = _unityPlayer
            // Returns false when no attach has created a player yet; this case is not thrown.
            if (player == null) {
                Log.e(TAG, "UnityPlayer is null, cannot detach")
                return false
            }

            Log.d(TAG, "Detaching UnityPlayer from Activity...")

            // 停止渲染
            player.pause()

            // 从父容器中移除
            (player.parent as? ViewGroup)?.removeView(player)

            // The player stays in the static field while paused, so a later attachUnityToActivity
            // re-parents it and resumes it instead of creating a new one.
            Log.d(TAG, "UnityPlayer detached from Activity successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to detach UnityPlayer from Activity", e)
            false
        }
    }
}
