/*
 * Launches a Unity player screen carrying a mode and a doll name. It strips any 'unity' intent
 * extra before the base activity starts, then hands the doll name to Unity after a delay.
 */
package com.galderen.ai.unity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.unity3d.player.UnityPlayer

/**
 * Unity Player Activity
 */
open class UnityPlayerActivity : com.unity3d.player.UnityPlayerActivity() {

    companion object {
        private const val TAG = "UnityPlayerActivity"
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_DOLL_NAME = "doll_name"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-Activity context, such as the
         * application context.
         */
        fun start(context: Context, mode: String = "interaction", dollName: String) {
            val intent = Intent(context, UnityPlayerActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                putExtra(EXTRA_DOLL_NAME, dollName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // CVE-2025-59489：在 super.onCreate 之前移除 'unity' extra
        intent?.let {
            if (it.extras?.containsKey("unity") == true) {
                Log.w(TAG, "检测到潜在的 CVE-2025-59489 攻击，移除恶意 'unity' extra")
                intent.removeExtra("unity")
            }
        }

        // This call runs only after the extra is gone, so the base class never sees it while
        // handling the intent.
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        // 获取传递的参数
        val mode = intent.getStringExtra(EXTRA_MODE) ?: "interaction"
        // An empty name means no message is scheduled below.
        val dollName = intent.getStringExtra(EXTRA_DOLL_NAME) ?: ""

        Log.d(TAG, "Mode: $mode, Doll: $dollName")

        // 延迟 2 秒向 Unity 发送角色名称
        if (dollName.isNotEmpty()) {
            // The message is posted on the player view with a 2000 ms delay. If mUnityPlayer is
            // null, nothing is scheduled.
            mUnityPlayer?.postDelayed({
                UnityPlayer.UnitySendMessage("GameManager", "SetDollName", dollName)
            }, 2000)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }
}
