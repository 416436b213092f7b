/*
 * Hosts an activity whose window is shrunk to 1x1 pixel, made transparent, unfocusable and
 * untouchable, and offset 10000 pixels right and down from the top-left corner. The companion's
 * volatile instance reference is set in onCreate and cleared in onDestroy, so isRunning reports
 * whether one is alive. The back key is swallowed, and the code here finishes the activity only
 * when the receiver registered in onCreate gets an ACTION_CLOSE broadcast; onDestroy unregisters
 * that receiver.
 */
package com.galderen.ai.unity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

class KeeperActivity : Activity() {
    /**
     * Held so onDestroy can unregister the same object; null before onCreate and after onDestroy.
     */
    private var closeReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * The only action the close receiver filters on; a broadcast with this action finishes the
         * activity.
         */
        const val ACTION_CLOSE = "com.galderen.ai.CLOSE_KEEPER"

        @Volatile
        private var instance: KeeperActivity? = null
        private const val TAG = "KeeperActivity"

        fun isRunning(): Boolean = instance != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate")
        instance = this

        // 创建一个极小的窗口
        window.setLayout(1, 1) // 1x1 像素
        window.setBackgroundDrawableResource(android.R.color.transparent)

        // 设置窗口标志
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        // NOT_FOCUSABLE keeps key input with other windows, NOT_TOUCH_MODAL sends touches outside
        // the window to windows behind, and NOT_TOUCHABLE makes even touches on it pass through.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // 设置空布局
        setContentView(android.R.layout.simple_list_item_1)

        // 关键：将窗口移动到屏幕外
        window.setGravity(Gravity.TOP or Gravity.START)
        val layoutParams = window.attributes
        // With TOP|START gravity these are offsets from the top-left corner, so 10000 pushes the
        // 1x1 window past the visible area on displays narrower and shorter than that.
        layoutParams.x = 10000  // 大正数，确保在屏幕右侧外
        layoutParams.y = 10000  // 大正数，确保在屏幕下方外
        window.attributes = layoutParams

        // 注册关闭广播接收器
        registerCloseReceiver()

        Log.d(TAG, "KeeperActivity started, window moved off-screen to (${layoutParams.x}, ${layoutParams.y})")
    }

    private fun registerCloseReceiver() {
        closeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == ACTION_CLOSE) {
                    Log.d(TAG, "Received close broadcast, finishing")
                    finish()
                }
            }
        }
        val filter = IntentFilter(ACTION_CLOSE)
        // Android 14+ 安全设置：启用非导出广播（仅应用内使用）
        // Android 14以下使用标准方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 the exported mode is passed explicitly; NOT_EXPORTED limits delivery to
            // this app's own broadcasts.
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, filter)
        }
    }

    override fun onResume() {
        super.onResume()
        System.out.println("[GALDEREN_KEEPER] onResume")
        Log.e(TAG, "[GALDEREN_KEEPER] onResume")


        // 在每次 onResume 时，确保窗口保持在屏幕外
        // 重新设置触摸标志，确保触摸事件穿透
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        window.setLayout(1, 1)
        window.setGravity(Gravity.TOP or Gravity.START)
        val layoutParams = window.attributes
        layoutParams.x = 10000
        layoutParams.y = 10000
        window.attributes = layoutParams

        println("[GALDEREN_KEEPER] Window moved off-screen to (${layoutParams.x}, ${layoutParams.y})")
        Log.e(TAG, "[GALDEREN_KEEPER] Window flags ensured: NOT_TOUCHABLE=${window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0}")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause, isFinishing: $isFinishing")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop, isFinishing: $isFinishing")
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Cleared before unregistering so isRunning turns false even if unregistering fails.
        instance = null

        // 取消注册广播接收器
        closeReceiver?.let {
            // Unregistering a receiver that is no longer registered throws, so the error is logged
            // rather than allowed to interrupt destruction.
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering receiver", e)
            }
            closeReceiver = null
        }

        super.onDestroy()
    }

    /**
     * super is not called, so the back key never finishes this activity.
     */
    override fun onBackPressed() {
        // 完全禁用返回键
        Log.d(TAG, "Back pressed, ignoring")
    }
}
