/*
 * Shows a doll in a full-screen Unity activity, with a loading label, a close button and a
 * reply-mode button layered over the Unity view. The start helpers pack extras into an intent.
 * loadDollFromIntent splits the model info on "|" and sends SetMode, then either LoadVrm or
 * LoadDoll, to Unity. Unity answers through UnityBridge's callback, onDollLoaded, which hides the
 * label and marks loading complete. A static instance lets other code ask whether the overlay is
 * running and whether it is in preview. Lifecycle callbacks send broadcasts restricted to this
 * package, and onDestroy undoes what onCreate registered.
 */
package com.galderen.ai.unity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import com.galderen.ai.service.floating.FloatingWindowManager
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Unity 大悬浮窗
 *
 * 透明 Activity，全屏显示 Unity 人偶（modelInfo："builtin|预设|名称" 或 "upload|VRM路径|名称"）。
 * 人偶加载完成前显示预加载提示；触碰交给 TouchFeedbackManager；显示、关闭、前后台切换以广播通知 FloatingWindowService。
 */
class UnityOverlayActivity : UnityPlayerActivity() {

    companion object {
        private const val TAG = "UnityOverlayActivity"

        private const val EXTRA_MODE = "mode"
        private const val EXTRA_DOLL_ID = "doll_id"
        private const val EXTRA_DOLL_NAME = "doll_name"
        private const val EXTRA_DOLL_MODEL = "doll_model"
        private const val EXTRA_CHAT_MODEL = "chat_model"
        private const val EXTRA_MODEL_INFO = "model_info"

        const val ACTION_CLOSE_UNITY_OVERLAY = "com.galderen.ai.CLOSE_UNITY_OVERLAY"
        private const val MODE_PREVIEW = "preview"

        /**
         * Volatile makes writes from onCreate and onDestroy visible to isRunning and isPreviewMode
         * on any thread.
         */
        @Volatile
        private var instance: UnityOverlayActivity? = null

        /**
         * The model info is built as "builtin|model|name". For example, dollModel "cat" and
         * dollName "Mimi" give "builtin|cat|Mimi". NEW_TASK lets a context that isn't an activity,
         * such as a service, start the overlay.
         */
        fun start(
            context: Context,
            mode: String,
            dollId: String,
            dollName: String,
            dollModel: String,
            chatModel: String
        ) {
            val intent = Intent(context, UnityOverlayActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                putExtra(EXTRA_DOLL_ID, dollId)
                putExtra(EXTRA_DOLL_NAME, dollName)
                putExtra(EXTRA_DOLL_MODEL, dollModel)
                putExtra(EXTRA_CHAT_MODEL, chatModel)
                putExtra(EXTRA_MODEL_INFO, "builtin|$dollModel|$dollName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * The mode is always "interaction" here, and the doll and chat model extras are left
         * unset.
         */
        fun startWithModelInfo(context: Context, dollId: String, dollName: String, modelInfo: String) {
            val intent = Intent(context, UnityOverlayActivity::class.java).apply {
                putExtra(EXTRA_MODE, "interaction")
                putExtra(EXTRA_DOLL_ID, dollId)
                putExtra(EXTRA_DOLL_NAME, dollName)
                putExtra(EXTRA_MODEL_INFO, modelInfo)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        fun isRunning(): Boolean = instance != null

        /**
         * Returns false when no instance exists, because null never equals the preview mode.
         */
        fun isPreviewMode(): Boolean = instance?.mode == MODE_PREVIEW

        /**
         * The close is asynchronous: finish happens only when closeReceiver handles the broadcast.
         */
        fun close(context: Context) {
            context.sendBroadcast(Intent(ACTION_CLOSE_UNITY_OVERLAY).setPackage(context.packageName))
        }
    }

    internal lateinit var preloadText: TextView
    /**
     * Set in onStop when the overlay is not finishing and cleared in onResume. onNewIntent reads
     * it to choose how to hide the label.
     */
    internal var wasInBackground = false
    internal lateinit var floatingWindowSettings: FloatingWindowSettings
    /**
     * This default is used until the stored mode is read in onCreate.
     */
    internal var currentMessageMode: String = FloatingWindowSettings.MODE_TEXT_VOICE

    /**
     * Main lets launched blocks touch views. SupervisorJob keeps one failed child from cancelling
     * the others, and onDestroy cancels the whole scope.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var touchFeedbackManager: TouchFeedbackManager? = null
    private var modeButton: TextView? = null
    private var mode: String = "interaction"
    private var modelInfo: String? = null

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_CLOSE_UNITY_OVERLAY) {
                Log.d(TAG, "Close broadcast received")
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // instance is set first, so isRunning reports true while the rest of setup runs.
        instance = this
        floatingWindowSettings = FloatingWindowSettings.getInstance(this)

        addContentView(createOverlayViews(), ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // The manager is passed to UnityBridge for touch handling and released in onDestroy.
        touchFeedbackManager = TouchFeedbackManager(this).also { UnityBridge.setTouchFeedbackManager(it) }
        UnityBridge.setOnDollLoadedCallback { onDollLoaded(it) }

        val filter = IntentFilter(ACTION_CLOSE_UNITY_OVERLAY)
        // From Android 14, a receiver registered at runtime must declare whether it is exported;
        // NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, filter)
        }

        // first reads a single value. Until it arrives, the button shows the default mode's label.
        activityScope.launch {
            currentMessageMode = floatingWindowSettings.messageMode.first()
            updateModeButton()
        }

        // This must follow createOverlayViews, because loading sets preloadText's visibility.
        loadDollFromIntent(intent)
        sendOverlayBroadcast("com.galderen.ai.OVERLAY_SHOWN")
    }

    private fun createOverlayViews(): View {
        val root = FrameLayout(this)
        preloadText = TextView(this).apply {
            text = "人偶加载中..."
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#80000000"))
            setPadding(32, 16, 32, 16)
        }
        root.addView(preloadText, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        val close = TextView(this).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 22f
            setPadding(32, 32, 32, 32)
            // Closing through finish still goes through onDestroy, which sends the closed
            // broadcast.
            setOnClickListener { finish() }
        }
        root.addView(close, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
        ))
        modeButton = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(32, 40, 32, 32)
            setOnClickListener { cycleMessageMode() }
        }
        root.addView(modeButton, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START
        ))
        updateModeButton()
        return root
    }

    /**
     * 模式与模型发给 Unity：内置预设用 DollManager.LoadDoll，上传的 VRM 用 DollManager.LoadVrm
     */
    private fun loadDollFromIntent(intent: Intent) {
        mode = intent.getStringExtra(EXTRA_MODE) ?: "interaction"
        // Without model info, only the mode is stored. Nothing is sent to Unity, and the label
        // stays visible.
        val info = intent.getStringExtra(EXTRA_MODEL_INFO) ?: return
        modelInfo = info
        preloadText.visibility = View.VISIBLE
        // "upload|dolls/a.vrm|Amy" gives type "upload" and sends LoadVrm with "dolls/a.vrm". Any
        // other type, "builtin" included, sends LoadDoll. A missing second part sends an empty
        // string.
        val parts = info.split("|")
        val type = parts.getOrNull(0)
        val model = parts.getOrNull(1).orEmpty()
        Log.d(TAG, "Loading doll: $info (mode: $mode)")
        // SetMode goes to Unity before the load message.
        UnityPlayer.UnitySendMessage("GameManager", "SetMode", mode)
        if (type == "upload") {
            UnityPlayer.UnitySendMessage("DollManager", "LoadVrm", model)
        } else {
            UnityPlayer.UnitySendMessage("DollManager", "LoadDoll", model)
        }
    }

    private fun onDollLoaded(param: String) {
        Log.d(TAG, "Doll loaded: $param")
        preloadText.visibility = View.GONE
        // Auto-rotate is switched on only in preview; for other modes this callback leaves it as
        // it is.
        if (mode == MODE_PREVIEW) {
            UnityPlayer.UnitySendMessage("DollTransform", "SetAutoRotate", "true")
        }
        FloatingWindowManager.markOverlayLoadingComplete()
        sendOverlayBroadcast("com.galderen.ai.HIDE_LOADING_OVERLAY")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new one instead of the one from
        // creation.
        setIntent(intent)
        val newInfo = intent.getStringExtra(EXTRA_MODEL_INFO)
        // A doll is reloaded only when the model info differs. Missing info, or the same info,
        // takes the mode-sync branch.
        if (newInfo != null && newInfo != modelInfo) {
            loadDollFromIntent(intent)
        } else {
            val newMode = intent.getStringExtra(EXTRA_MODE) ?: "interaction"
            if (newMode != mode) {
                mode = newMode
                UnityPlayer.UnitySendMessage("GameManager", "SetMode", mode)
                // Auto-rotate is sent as "true" only for preview and "false" for every other mode.
                UnityPlayer.UnitySendMessage("DollTransform", "SetAutoRotate", (mode == MODE_PREVIEW).toString())
            }
            // 同一个人偶重新打开：人偶已在场景中，只需同步模式并去掉预加载提示
            val hide = if (wasInBackground) NewIntentPreloadHideAndResume(this) else NewIntentPreloadHide(this)
            // post defers the hide to the main thread's queue, after the current work finishes.
            preloadText.post { hide.invoke() }
        }
        // The shown broadcast goes out on every new intent, whether or not a reload happened.
        sendOverlayBroadcast("com.galderen.ai.OVERLAY_SHOWN")
    }

    override fun onResume() {
        super.onResume()
        // onResume clears the flag, so the recovery broadcast fires once per return from the
        // background.
        if (wasInBackground) {
            // 从后台回来时让桌面人偶小窗恢复显示
            wasInBackground = false
            sendOverlayBroadcast("com.galderen.ai.TRIGGER_DISPLAY_RECOVERY")
        }
        sendOverlayBroadcast("com.galderen.ai.ACTION_ACTIVITY_RESUMED")
    }

    override fun onPause() {
        super.onPause()
        sendOverlayBroadcast("com.galderen.ai.ACTION_ACTIVITY_PAUSED")
    }

    override fun onStop() {
        super.onStop()
        // When the overlay is closing, isFinishing is true, so a closing overlay is never marked
        // as backgrounded.
        if (!isFinishing) wasInBackground = true
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // unregisterReceiver throws if the receiver isn't registered; the catch keeps the rest of
        // the cleanup running.
        try {
            unregisterReceiver(closeReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering receiver", e)
        }
        touchFeedbackManager?.release()
        touchFeedbackManager = null
        // The load callback is cleared, so UnityBridge no longer calls onDollLoaded on this
        // finished activity.
        UnityBridge.clearOnDollLoadedCallback()
        activityScope.cancel()
        // The identity check stops an older instance's onDestroy from clearing a newer instance
        // that has already registered.
        if (instance === this) instance = null
        FloatingWindowManager.setOverlayShowing(this, false)
        sendOverlayBroadcast("com.galderen.ai.OVERLAY_CLOSED")
        super.onDestroy()
    }

    // ==================== 消息模式 ====================

    private fun cycleMessageMode() {
        activityScope.launch {
            // The order is TEXT to VOICE to TEXT_VOICE. Any other value, TEXT_VOICE included, goes
            // back to TEXT.
            when (currentMessageMode) {
                FloatingWindowSettings.MODE_TEXT -> setVoiceMessageMode()
                FloatingWindowSettings.MODE_VOICE -> setTextVoiceMessageMode()
                else -> setTextMessageMode()
            }
            // The label is refreshed only after the chosen setter returns.
            updateModeButton()
        }
    }

    private fun updateModeButton() {
        // Any value other than TEXT or VOICE shows the voice-plus-text label.
        modeButton?.text = when (currentMessageMode) {
            FloatingWindowSettings.MODE_TEXT -> "回复：文字"
            FloatingWindowSettings.MODE_VOICE -> "回复：语音"
            else -> "回复：语音+文字"
        }
    }

    private fun sendOverlayBroadcast(action: String) {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(Intent(action).setPackage(packageName))
    }
}
