/*
 * Launches a UnityPlayerActivity subclass that initializes UnityManager with itself when it is not
 * yet ready, then finishes itself about one second later.
 */
package com.galderen.ai.unity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.unity3d.player.UnityPlayerActivity

/**
 * Unity 初始化器 Activity
 * 用于预加载 Unity Player
 *
 * 这个 Activity 会：
 * 1. 在 Unity 尚未就绪时初始化 Unity
 * 2. 等待 1 秒后自动关闭
 */
class UnityInitializerActivity : UnityPlayerActivity() {

    companion object {
        private const val TAG = "UnityInitializer"

        /**
         * 启动 Unity 初始化器
         * @param context 上下文
         */
        fun start(context: Context) {
            val intent = Intent(context, UnityInitializerActivity::class.java).apply {
                // NEW_TASK lets start be called with a non-activity context such as an application
                // or service.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "UnityInitializerActivity onCreate")

        // 确保 UnityManager 已初始化
        val unityManager = UnityManager.getInstance()
        // Initialization happens here only when isReady is false; otherwise the activity just
        // waits out its second.
        if (!unityManager.isReady.value) {
            Log.d(TAG, "Unity not ready in initializer, this should not happen if MainActivity initialized it")
            unityManager.initialize(this)
        }

        // 等待 1 秒后自动关闭
        window.decorView.postDelayed({
            // Posted on the decor view, so it runs on the main thread 1000 ms after onCreate,
            // whether or not Unity has reported ready by then.
            Log.d(TAG, "Finishing UnityInitializerActivity")
            finish()
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "UnityInitializerActivity onDestroy")
    }
}
