/*
 * Runs a foreground service that keeps a small overlay window on screen with an avatar, message
 * bubble, waiting text, input bar and wave views, and coordinates it with the Unity overlay
 * activity. Start intents either carry doll data, which applyDoll stores before loading the doll
 * in a coroutine, or report that the Unity overlay was shown or hidden. Receivers and companion
 * entry points route taps, touch messages and voice requests back into the service. A dialog turn
 * saves messages, shows the reply as a bubble, and speaks it through a MediaPlayer or through
 * 16-bit PCM sent to Unity for lip sync. The shared flags isOverlayShowing, isPlayingVoice and
 * isTouchMessagePending decide when Unity receives lip-sync calls and when the touch-response
 * broadcast goes out.
 */
package com.galderen.ai.service.floating

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.galderen.ai.R
import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.remote.api.InsufficientCreditsException
import com.galderen.ai.data.remote.api.MessageQueueItem
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.data.repository.ModelRepository
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.data.repository.TtsRepository
import com.galderen.ai.data.repository.VrmFileRepository
import com.galderen.ai.di.FloatingWindowServiceEntryPoint
import com.galderen.ai.service.IntimacyService
import com.galderen.ai.unity.UnityBridge
import com.galderen.ai.unity.UnityOverlayActivity
import com.galderen.ai.util.Constants
import com.unity3d.player.UnityPlayer
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref

/**
 * Extension function: Convert dp to px
 */
fun Context.dpToPx(dp: Int): Int {
    // Scales by screen density and truncates rather than rounds. At density 2.75, 16 dp gives 44
    // px and 15 dp gives 41 px (from 41.25).
    val density = resources.displayMetrics.density
    return (dp * density).toInt()
}

/**
 * 打开大悬浮窗后的初始化保护期（毫秒），与 FloatingWindowManager 相同
 */
internal const val UNITY_INIT_PROTECT_MS = 5000L

/**
 * 桌面人偶服务
 *
 * 前台服务，在桌面上显示人偶小窗（头像、消息气泡、输入栏），并与 Unity 大悬浮窗（UnityOverlayActivity）配合：
 * 点击头像开关大悬浮窗，长按头像语音输入，输入栏发送文字；回复以气泡、语音（大悬浮窗显示时交给 Unity 口型同步）和动画呈现。
 * 依赖通过 FloatingWindowServiceEntryPoint 从 Hilt 取得。
 */
class FloatingWindowService : Service() {

    /**
     * Holds the single running instance, set in onCreate and cleared in onDestroy. Static callers
     * therefore reach the live service or return early when there is none.
     */
    companion object {
        private const val TAG = "FloatingWindow"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "floating_window_channel"

        /**
         * The overlay shown and hidden actions arrive as start intents in onStartCommand. The
         * open, close and exit actions are broadcasts: the notification buttons send them and the
         * receivers from registerReceivers handle them.
         */
        const val ACTION_OVERLAY_SHOWN = "com.galderen.ai.ACTION_OVERLAY_SHOWN"
        const val ACTION_OVERLAY_HIDDEN = "com.galderen.ai.ACTION_OVERLAY_HIDDEN"
        const val ACTION_OPEN_OVERLAY = "com.galderen.ai.ACTION_OPEN_OVERLAY"
        const val ACTION_CLOSE_OVERLAY = "com.galderen.ai.ACTION_CLOSE_OVERLAY"
        /**
         * ActivityStateReceiver listens for this action, and the notification's exit button fires
         * it.
         */
        const val ACTION_CLOSE_FLOATING_COMPLETE = "com.galderen.ai.CLOSE_FLOATING_COMPLETE"
        /**
         * Sent by notifyTouchResponseComplete, limited to this app's package, so
         * TouchFeedbackManager can accept touches again.
         */
        const val ACTION_TOUCH_RESPONSE_COMPLETE = "com.galderen.ai.TOUCH_RESPONSE_COMPLETE"

        /**
         * startService writes these extras and applyDoll reads them back. Only an intent that
         * carries the doll id extra makes onStartCommand apply a doll.
         */
        private const val EXTRA_DOLL_ID = "doll_id"
        private const val EXTRA_DOLL_NAME = "doll_name"
        private const val EXTRA_DOLL_AVATAR = "doll_avatar"
        private const val EXTRA_MODEL_ID = "model_id"
        private const val EXTRA_BUBBLE_COLOR = "bubble_color"

        /**
         * Used when the bubble color extra is blank or missing, and when Color.parseColor rejects
         * the stored color.
         */
        private const val DEFAULT_BUBBLE_COLOR = "#FFFB7299"
        /**
         * Upper bound on the loading overlay. hideLoadingRunnable hides it after this time even if
         * nothing calls hideLoadingOverlay sooner.
         */
        private const val LOADING_TIMEOUT_MS = 10000L

        /**
         * Marked volatile because the companion functions may read it from threads other than the
         * main one.
         */
        @Volatile
        private var instance: FloatingWindowService? = null

        /**
         * 用户主动关闭悬浮窗：此后系统重启的服务不再继续运行
         */
        @Volatile
        private var userStopped = false

        /**
         * 当前悬浮窗人偶 ID（服务停止时清空）
         */
        @Volatile
        var currentActiveDollId: String? = null

        /**
         * True only between onCreate and onDestroy of the current service object.
         */
        fun isRunning(): Boolean = instance != null

        /**
         * Once set to true, a system restart of the sticky service, which arrives with a null
         * intent, makes onStartCommand stop the service instead of running it.
         */
        fun setUserStopped(stopped: Boolean) {
            userStopped = stopped
        }

        /**
         * Packs the doll fields into extras and starts the service in the foreground. A blank
         * bubble color is replaced with the default later, in applyDoll.
         */
        fun startService(
            context: Context,
            dollId: String,
            dollName: String,
            dollAvatar: String,
            modelId: String,
            bubbleColor: String
        ) {
            val intent = Intent(context, FloatingWindowService::class.java).apply {
                putExtra(EXTRA_DOLL_ID, dollId)
                putExtra(EXTRA_DOLL_NAME, dollName)
                putExtra(EXTRA_DOLL_AVATAR, dollAvatar)
                putExtra(EXTRA_MODEL_ID, modelId)
                putExtra(EXTRA_BUBBLE_COLOR, bubbleColor)
            }
            // startForegroundService requires the service to call startForeground soon after it
            // starts. onCreate does this through ensureForeground.
            context.startForegroundService(intent)
        }

        /**
         * Only triggers onDestroy and its cleanup. It does not set userStopped, so callers that
         * want to block sticky restarts must call setUserStopped first.
         */
        fun stopService(context: Context) {
            context.stopService(Intent(context, FloatingWindowService::class.java))
        }

        /**
         * Reads the companion copy that applyDoll sets and onDestroy clears, so callers need no
         * service instance.
         */
        fun getCurrentDollId(): String? = currentActiveDollId

        /**
         * 触碰回复是否已完成；服务未运行时视为已完成
         */
        fun isTouchResponseComplete(): Boolean = instance?.isTouchResponseComplete ?: true

        /**
         * 广播触碰回复完成，TouchFeedbackManager 收到后重新接受触碰
         */
        fun notifyTouchResponseComplete() {
            // Does nothing when no service is running. setPackage keeps the broadcast inside this
            // app.
            val service = instance ?: return
            service.sendBroadcast(Intent(ACTION_TOUCH_RESPONSE_COMPLETE).setPackage(service.packageName))
        }

        /**
         * Unity 触碰消息入口（TouchFeedbackManager 调用）
         */
        fun sendTouchMessageStatic(message: String, isHead: Boolean) {
            val service = instance
            if (service == null) {
                Log.w(TAG, "[TOUCH] Service not running, touch message dropped: $message")
                return
            }
            // Posts to the main looper so the touch flags and coroutine launches happen on the
            // thread that owns the rest of the service state. A head touch records its action in a
            // separate coroutine, and the message is sent without waiting for that coroutine.
            service.handler.post {
                if (isHead) {
                    service.serviceScope.launch { service.recordPetHeadAction() }
                }
                service.sendTouchMessageToAI(message)
            }
        }
    }

    // ==================== 依赖（onCreate 中从 Hilt 取得） ====================
    var messageRepository: MessageRepository? = null
    /**
     * These are null until onCreate fills them from the Hilt entry point, which is why the dialog
     * code reaches them through safe calls or throws when one is missing.
     */
    var modelRepository: ModelRepository? = null
    var userPreferences: UserPreferences? = null
    var userProfilePreferences: UserProfilePreferences? = null
    var taskRepository: TaskRepository? = null
    var petDialogManager: PetDialogManager? = null
    var floatingWindowSettings: FloatingWindowSettings? = null
    var ttsRepository: TtsRepository? = null
    var dollRepository: DollRepository? = null
    var intimacyService: IntimacyService? = null

    // ==================== 窗口与线程 ====================
    var windowManager: WindowManager? = null
    /**
     * Set only after addView succeeds. If the window could not be added, it stays null and
     * updateWindowSize and handleDisplayRecovery return at once.
     */
    var smallWindowView: View? = null
    /**
     * Runs the bubble, loading and Unity audio timers and the keep-alive monitor. onDestroy clears
     * every callback on it at once.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. The Main
     * dispatcher lets coroutine bodies touch views directly. onDestroy cancels the whole scope.
     */
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var bubbleView: TextView? = null
    private var waitingTextView: TextView? = null
    private var avatarView: ImageView? = null
    private var nameView: TextView? = null
    private var loadingView: View? = null
    private var inputContainer: View? = null
    private var inputEditText: EditText? = null
    private var inspirationButton: View? = null
    private var inspirationLoading: View? = null
    private var recordingWaveView: View? = null
    private var speakingWaveView: View? = null

    // ==================== 人偶状态 ====================
    var isOverlayShowing = false
    /**
     * This is the per-instance doll id that performBackendTurn needs. applyDoll also copies it to
     * the companion field currentActiveDollId for static readers.
     */
    var currentDollId: String? = null
    var currentDollName: String? = null
    var currentDollModel: String? = null
    var currentDollAvatar: String? = null
    var currentDoll: Doll? = null
    /**
     * Passed to every showMessageBubble call, and replaced only by applyDoll.
     */
    var currentBubbleColor: String = DEFAULT_BUBBLE_COLOR

    // ==================== 回复状态 ====================
    var isWaitingResponse = false
    /**
     * sendTouchMessageToAI sets this and clears isTouchResponseComplete. The completion broadcast
     * then comes either from performBackendTurn, when no voice is played, or from
     * notifyTouchResponseCompleteIfNeeded once voice playback ends.
     */
    var isTouchMessagePending = false
    var isTouchResponseComplete = true
    /**
     * While true, notifyTouchResponseCompleteIfNeeded holds back the touch completion.
     * stopVoicePlayback and the Unity audio timer reset it.
     */
    var isPlayingVoice = false
    /**
     * Cleared by onDollStopSpeaking. The speaking wave view is hidden by its animation end
     * listener, not here.
     */
    var isDollSpeaking = false

    // ==================== 录音与播放 ====================
    var isRecording = false
    var recordingStartTime = 0L
    var mediaRecorder: MediaRecorder? = null
    var currentMediaPlayer: MediaPlayer? = null
    private var recordedFile: File? = null
    /**
     * A mutable boolean box handed to checkLongPress. The avatar touch listener reads and clears
     * it on release to decide whether a recording must be finished.
     */
    private val longPressActive = Ref.BooleanRef()

    /** 最近一次解码出的 PCM 格式（16 位） */
    private var pcmSampleRate = 24000
    /**
     * readWavPcm and decodeWithMediaCodec overwrite these, and sendAudioToUnity reads them.
     * Decoding must therefore come before sending, and the defaults apply only until the first
     * decode.
     */
    private var pcmChannels = 1

    // ==================== Unity 初始化保护 ====================
    var unityInitializing = false
    /**
     * Wall-clock start of the protection window. While unityInitializing is true, toggleOverlay
     * compares the elapsed time with UNITY_INIT_PROTECT_MS.
     */
    var unityInitStartTime = 0L

    /** 最近的对话（灵感分析用） */
    private val recentTurns = ArrayDeque<String>()

    /**
     * Created and registered in onCreate, then unregistered and nulled in onDestroy.
     */
    private var activityStateReceiver: ActivityStateReceiver? = null
    private var overlayClosedReceiver: OverlayClosedReceiver? = null
    private var serviceActionReceiver: ServiceActionReceiver? = null
    /**
     * First posted 5 s after onCreate. removeCallbacksAndMessages in onDestroy stops it.
     */
    private val keepAliveMonitor = KeepAliveMonitor(this)

    /**
     * Also resizes the window, because whether the window is expanded depends on the bubble being
     * visible.
     */
    private val hideBubbleRunnable = Runnable {
        bubbleView?.visibility = View.GONE
        updateWindowSize()
    }
    private val hideLoadingRunnable = Runnable { hideLoadingOverlay() }

    /**
     * Unity 播放 PCM 结束：Unity 没有“播放结束”回调，按音频时长判断
     */
    private val unityAudioEndRunnable = Runnable {
        // isPlayingVoice is cleared first so that notifyTouchResponseCompleteIfNeeded can send the
        // touch completion in the same pass.
        isPlayingVoice = false
        onDollStopSpeaking()
        notifyTouchResponseCompleteIfNeeded()
    }

    // ==================== 生命周期 ====================

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "FloatingWindowService onCreate")
        // Published before any other setup so companion calls can reach the service as soon as it
        // exists.
        instance = this

        // The service is not a Hilt injection target here, so each dependency is pulled from the
        // application-level entry point.
        val entryPoint = EntryPointAccessors.fromApplication(
            applicationContext,
            FloatingWindowServiceEntryPoint::class.java
        )
        messageRepository = entryPoint.messageRepository()
        modelRepository = entryPoint.modelRepository()
        userPreferences = entryPoint.userPreferences()
        userProfilePreferences = entryPoint.userProfilePreferences()
        taskRepository = entryPoint.taskRepository()
        petDialogManager = entryPoint.petDialogManager()
        floatingWindowSettings = entryPoint.floatingWindowSettings()
        ttsRepository = entryPoint.ttsRepository()
        dollRepository = entryPoint.dollRepository()
        intimacyService = entryPoint.intimacyService()

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // The channel must exist before ensureForeground posts the notification that uses it.
        createNotificationChannel()
        ensureForeground()
        createSmallWindow()
        registerReceivers()
        // The keep-alive check starts 5 s later on the main handler.
        handler.postDelayed(keepAliveMonitor, 5000)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart by the system delivers a null intent. That is how a restart is
        // told apart from an explicit start after the user stopped the window.
        if (userStopped && intent == null) {
            // 系统重建的服务，但用户已主动关闭悬浮窗
            Log.d(TAG, "Restarted after user stop, stopping")
            stopSelf()
            return START_NOT_STICKY
        }
        // Any intent that is neither overlay action and carries a doll id applies that doll. Other
        // intents change nothing except the returned restart mode.
        when (intent?.action) {
            ACTION_OVERLAY_SHOWN -> {
                Log.d(TAG, "Overlay shown")
                isOverlayShowing = true
                showInputContainer()
                ensureForeground()
            }
            ACTION_OVERLAY_HIDDEN -> {
                Log.d(TAG, "Overlay hidden")
                isOverlayShowing = false
                hideInputContainer()
                ensureForeground()
            }
            else -> intent?.getStringExtra(EXTRA_DOLL_ID)?.let { dollId -> applyDoll(dollId, intent) }
        }
        // START_STICKY asks the system to recreate the service after it is killed, unless the user
        // stopped it.
        return if (userStopped) START_NOT_STICKY else START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d(TAG, "FloatingWindowService onDestroy")
        // Cleared first so that static entry points drop requests while teardown runs.
        instance = null
        currentActiveDollId = null
        // Removes the keep-alive monitor along with the bubble, loading and Unity audio timers.
        handler.removeCallbacksAndMessages(null)
        unregisterReceivers()

        // Playback and recording are released before the scope is cancelled, so no player or
        // recorder is left holding resources.
        stopVoicePlayback()
        try {
            mediaRecorder?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing recorder", e)
        }
        mediaRecorder = null
        isRecording = false

        // Removal failures are logged rather than thrown, so the rest of teardown still runs.
        smallWindowView?.let { view ->
            try {
                windowManager?.removeView(view)
            } catch (e: Exception) {
                Log.e(TAG, "Error removing small window", e)
            }
        }
        smallWindowView = null
        // Cancels any dialog turn, message queue or recording coroutine still in flight.
        serviceScope.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)

        // The Unity overlay is closed together with the small window.
        if (UnityOverlayActivity.isRunning()) {
            UnityOverlayActivity.close(this)
        }
        stopService(Intent(this, KeepAliveService::class.java))
        // Tells the window manager and every registered close listener that the floating window is
        // gone.
        FloatingWindowManager.onServiceStopped()
        FloatingWindowStateManager.notifyFloatingWindowClosed()
        super.onDestroy()
    }

    /**
     * 读取 startService 传入的人偶信息
     */
    private fun applyDoll(dollId: String, intent: Intent) {
        // Both the instance id and the companion id are updated, so static readers see the new
        // doll at once.
        currentDollId = dollId
        currentActiveDollId = dollId
        currentDollName = intent.getStringExtra(EXTRA_DOLL_NAME)
        currentDollAvatar = intent.getStringExtra(EXTRA_DOLL_AVATAR)
        currentDollModel = intent.getStringExtra(EXTRA_MODEL_ID)
        // A blank or missing color falls back to the default. An invalid but non-blank color is
        // caught later, in showMessageBubble.
        currentBubbleColor = intent.getStringExtra(EXTRA_BUBBLE_COLOR)?.takeIf { it.isNotBlank() } ?: DEFAULT_BUBBLE_COLOR
        Log.d(TAG, "Floating doll: $currentDollName ($dollId), model: $currentDollModel")

        // The notification is rebuilt so its title shows the new doll name.
        updateAvatarView()
        ensureForeground()
        // 大悬浮窗随服务一起打开，人偶加载完成前显示加载遮罩
        showLoadingOverlay()

        // Until this load finishes, currentDoll still holds the previous doll or null. Code that
        // reads it in the meantime uses its fallbacks.
        serviceScope.launch {
            currentDoll = loadDollForOverlay(dollId)
            checkMembershipLevelAndUpdateDoll()
        }
    }

    // ==================== 前台与保活 ====================

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW posts the ongoing notification without sound.
        val channel = NotificationChannel(CHANNEL_ID, "桌面人偶", NotificationManager.IMPORTANCE_LOW).apply {
            description = "保持桌面人偶运行"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * 前台通知：按大悬浮窗是否显示提供“展开/收起”操作，以及“退出”
     */
    fun createNotification(): Notification {
        // ensureForeground rebuilds the notification whenever the overlay state changes, so the
        // toggle button's label and action follow isOverlayShowing.
        val toggleAction = if (isOverlayShowing) ACTION_CLOSE_OVERLAY else ACTION_OPEN_OVERLAY
        // Request codes 1 and 2 keep the two broadcast PendingIntents separate.
        // FLAG_UPDATE_CURRENT refreshes the existing intent when the notification is rebuilt.
        val togglePending = PendingIntent.getBroadcast(
            this, 1, Intent(toggleAction).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val exitPending = PendingIntent.getBroadcast(
            this, 2, Intent(ACTION_CLOSE_FLOATING_COMPLETE).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The title falls back to a fixed label when no doll name has been applied yet.
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(currentDollName ?: "桌面人偶")
            .setContentText(if (isOverlayShowing) "人偶大悬浮窗显示中" else "人偶正在桌面陪伴你")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, if (isOverlayShowing) "收起人偶" else "展开人偶", togglePending).build())
            .addAction(Notification.Action.Builder(null, "退出", exitPending).build())
            .build()
    }

    /**
     * Calling startForeground again with the same id replaces the notification in place. If the
     * platform refuses, the error is only logged.
     */
    fun ensureForeground() {
        try {
            startForeground(NOTIFICATION_ID, createNotification())
        } catch (e: Exception) {
            Log.e(TAG, "startForeground failed", e)
        }
    }

    /**
     * Raises the priority of the calling thread, then reposts the foreground notification.
     */
    fun boostPriority() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to boost priority", e)
        }
        ensureForeground()
    }

    /**
     * A larger importance value means the process is less important. Any state ranked below a
     * foreground service therefore reposts the notification.
     */
    fun checkProcessPriority() {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        if (info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
            Log.w(TAG, "Process importance dropped to ${info.importance}, re-posting foreground")
            ensureForeground()
        }
    }

    /**
     * OVERLAY_CLOSED appears in two filters, so both ActivityStateReceiver and
     * OverlayClosedReceiver receive it.
     */
    private fun registerReceivers() {
        activityStateReceiver = ActivityStateReceiver(this).also {
            register(it, IntentFilter().apply {
                addAction("com.galderen.ai.OVERLAY_CLOSED")
                addAction("com.galderen.ai.ACTION_ACTIVITY_RESUMED")
                addAction("com.galderen.ai.ACTION_ACTIVITY_PAUSED")
                addAction("com.galderen.ai.ACTION_KEEP_ALIVE")
                addAction("com.galderen.ai.FLOATING_SERVICE_DIED")
                addAction("com.galderen.ai.OVERLAY_SHOWN")
                addAction(ACTION_CLOSE_FLOATING_COMPLETE)
                addAction("com.galderen.ai.HIDE_LOADING_OVERLAY")
            })
        }
        overlayClosedReceiver = OverlayClosedReceiver(this).also {
            register(it, IntentFilter().apply {
                addAction("com.galderen.ai.OVERLAY_CLOSED")
                addAction("com.galderen.ai.ACTION_SUBTITLE_HIDDEN")
            })
        }
        serviceActionReceiver = ServiceActionReceiver(this).also {
            register(it, IntentFilter().apply {
                addAction(ACTION_OPEN_OVERLAY)
                addAction(ACTION_CLOSE_OVERLAY)
                addAction("com.galderen.ai.PLAY_MESSAGE_VOICE")
                addAction("com.galderen.ai.ACTION_UNITY_AUDIO_ENDED")
                addAction("com.galderen.ai.PLAY_TOUCH_VOICE")
                addAction("com.galderen.ai.SEND_TOUCH_MESSAGE")
                addAction("com.galderen.ai.SWITCH_AI_MODEL")
                addAction("com.galderen.ai.TRIGGER_DISPLAY_RECOVERY")
            })
        }
    }

    /**
     * Android 14 and later require an exported flag when registering at runtime.
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Android 14+ 需声明是否导出；这些广播只在应用内发送
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Each receiver is unregistered on its own, so one failure does not leave the others
     * registered.
     */
    private fun unregisterReceivers() {
        listOfNotNull(activityStateReceiver, overlayClosedReceiver, serviceActionReceiver).forEach {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering receiver", e)
            }
        }
        activityStateReceiver = null
        overlayClosedReceiver = null
        serviceActionReceiver = null
    }

    // ==================== 小窗 ====================

    private fun createSmallWindow() {
        // Inflated without a parent, so the window size comes from the WindowManager params rather
        // than the layout root.
        val view = LayoutInflater.from(this).inflate(R.layout.layout_floating_window, null)
        bubbleView = view.findViewById(R.id.floating_bubble)
        waitingTextView = view.findViewById(R.id.floating_waiting_text)
        avatarView = view.findViewById(R.id.floating_avatar)
        nameView = view.findViewById(R.id.floating_name)
        loadingView = view.findViewById(R.id.floating_loading)
        inputContainer = view.findViewById(R.id.floating_input_container)
        inputEditText = view.findViewById(R.id.floating_input)
        inspirationButton = view.findViewById(R.id.floating_inspiration)
        inspirationLoading = view.findViewById(R.id.floating_inspiration_loading)
        recordingWaveView = view.findViewById(R.id.floating_recording_wave)
        speakingWaveView = view.findViewById(R.id.floating_speaking_wave)

        avatarView?.apply {
            setOnClickListener { toggleOverlay() }
            // 长按语音输入，松手结束
            setOnLongClickListener {
                serviceScope.launch { checkLongPress(this@FloatingWindowService, longPressActive) }
                true
            }
            // Returns false so click and long-click detection keep working. The listener only
            // watches for the release that ends a long-press recording.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    if (longPressActive.element) {
                        longPressActive.element = false
                        finishVoiceInput()
                    }
                }
                false
            }
        }
        view.findViewById<View>(R.id.floating_send)?.setOnClickListener { sendInputText() }
        // The balance check runs first. The inspiration flow continues from that check.
        inspirationButton?.setOnClickListener {
            serviceScope.launch { checkVCoinBalance(this@FloatingWindowService) }
        }

        // The window starts at 100x100 dp and not focusable. TYPE_APPLICATION_OVERLAY requires the
        // draw-over-other-apps permission.
        val params = WindowManager.LayoutParams(
            dpToPx(100),
            dpToPx(100),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With END gravity, x is measured from the right edge: 16 dp in from the right and 200
            // dp down from the top.
            gravity = Gravity.TOP or Gravity.END
            x = dpToPx(16)
            y = dpToPx(200)
        }
        try {
            windowManager?.addView(view, params)
            smallWindowView = view
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add small window", e)
        }
    }

    private fun updateAvatarView() {
        // The first character of the name serves as the fallback label when no avatar image can be
        // shown.
        nameView?.text = currentDollName?.take(1).orEmpty()
        val avatarFile = currentDollAvatar?.takeIf { it.isNotBlank() }?.let { File(it) }
        // A blank path, a missing file or a bitmap that fails to decode all lead to the built-in
        // avatar plus the name initial.
        val bitmap = avatarFile?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) }
        if (bitmap != null) {
            avatarView?.setImageBitmap(bitmap)
            nameView?.visibility = View.GONE
        } else {
            avatarView?.setImageResource(R.drawable.ic_doll_avatar)
            nameView?.visibility = View.VISIBLE
        }
    }

    /**
     * 小窗尺寸：只有头像时 100x100，显示气泡、等待提示或输入栏时随内容
     */
    private fun updateWindowSize() {
        val view = smallWindowView ?: return
        val params = view.layoutParams as? WindowManager.LayoutParams ?: return
        // The window is expanded when any of the input bar, the bubble or the waiting text is
        // visible. Otherwise it shrinks back to the 100 dp square.
        val expanded = inputContainer?.visibility == View.VISIBLE ||
            bubbleView?.visibility == View.VISIBLE ||
            waitingTextView?.visibility == View.VISIBLE
        params.width = if (expanded) WindowManager.LayoutParams.WRAP_CONTENT else dpToPx(100)
        params.height = if (expanded) WindowManager.LayoutParams.WRAP_CONTENT else dpToPx(100)
        // 输入栏显示时窗口需要获得焦点才能输入
        params.flags = if (inputContainer?.visibility == View.VISIBLE) {
            // Clearing FLAG_NOT_FOCUSABLE while the input bar is visible lets the EditText take
            // focus and the keyboard. The flag is set again when the bar hides.
            params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        } else {
            params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        try {
            windowManager?.updateViewLayout(view, params)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resize small window", e)
        }
    }

    fun showInputContainer() {
        inputContainer?.visibility = View.VISIBLE
        updateWindowSize()
    }

    fun hideInputContainer() {
        inputContainer?.visibility = View.GONE
        updateWindowSize()
    }

    /**
     * Restarts the timeout, so each new load gets a full LOADING_TIMEOUT_MS.
     */
    private fun showLoadingOverlay() {
        loadingView?.visibility = View.VISIBLE
        handler.removeCallbacks(hideLoadingRunnable)
        handler.postDelayed(hideLoadingRunnable, LOADING_TIMEOUT_MS)
    }

    fun hideLoadingOverlay() {
        handler.removeCallbacks(hideLoadingRunnable)
        loadingView?.visibility = View.GONE
    }

    fun showWaitingText() {
        isWaitingResponse = true
        waitingTextView?.visibility = View.VISIBLE
        updateWindowSize()
    }

    fun hideWaitingText() {
        isWaitingResponse = false
        waitingTextView?.visibility = View.GONE
        updateWindowSize()
    }

    fun showMessageBubble(text: String, color: String) {
        val bubble = bubbleView ?: return
        bubble.text = text
        bubble.background = GradientDrawable().apply {
            cornerRadius = dpToPx(12).toFloat()
            // A color string that Color.parseColor rejects falls back to the default color instead
            // of failing.
            setColor(try {
                Color.parseColor(color)
            } catch (e: IllegalArgumentException) {
                Color.parseColor(DEFAULT_BUBBLE_COLOR)
            })
        }
        bubble.visibility = View.VISIBLE
        updateWindowSize()
        handler.removeCallbacks(hideBubbleRunnable)
        // The bubble stays for 3000 ms plus 150 ms per character, capped at 15000 ms. A
        // 20-character reply shows for 6000 ms, and a 100-character reply would need 18000 ms so
        // it is capped. Removing the old callback first stops an earlier timer from hiding a newer
        // bubble.
        handler.postDelayed(hideBubbleRunnable, (3000L + text.length * 150L).coerceAtMost(15000L))
    }

    /**
     * 显示异常后恢复小窗：未挂在窗口上时重新添加，否则刷新布局
     */
    fun handleDisplayRecovery() {
        // A view with no parent has lost its window, so it is added again with its saved layout
        // params. Otherwise the layout is refreshed and redrawn.
        val view = smallWindowView ?: return
        try {
            if (view.parent == null) {
                Log.d(TAG, "[DISPLAY RECOVERY] Re-adding small window")
                windowManager?.addView(view, view.layoutParams)
            } else {
                windowManager?.updateViewLayout(view, view.layoutParams)
                view.requestLayout()
                view.invalidate()
            }
        } catch (e: Exception) {
            Log.e(TAG, "[DISPLAY RECOVERY] Failed", e)
        }
    }

    /**
     * 退出桌面人偶并关闭人偶详情里的悬浮窗开关
     */
    fun stopFloatingWindowAndCloseSwitch() {
        // Listeners are notified before the manager hides the window.
        FloatingWindowStateManager.notifyFloatingWindowClosed()
        FloatingWindowManager.hideFloatingWindow(this)
    }

    // ==================== 大悬浮窗 ====================

    /**
     * 点击头像：大悬浮窗显示时收起，否则打开（初始化保护期内忽略）
     */
    private fun toggleOverlay() {
        // When the overlay is showing, a tap only broadcasts the close action.
        if (isOverlayShowing) {
            sendBroadcast(Intent(ACTION_CLOSE_OVERLAY).setPackage(packageName))
            return
        }
        // Taps during the protection window are ignored. If initialization started 3200 ms ago,
        // the tap is dropped. At 5000 ms or more, the flag is cleared and the tap proceeds.
        if (unityInitializing) {
            val elapsed = System.currentTimeMillis() - unityInitStartTime
            if (elapsed < UNITY_INIT_PROTECT_MS) {
                Log.w(TAG, "[PROTECT] Unity正在初始化中 (${elapsed}ms/${UNITY_INIT_PROTECT_MS}ms)，忽略点击")
                return
            }
            unityInitializing = false
        }
        // The manager's stored model wins, then the model from the start intent, then an empty
        // string.
        val model = FloatingWindowManager.getCurrentDollModel(this) ?: currentDollModel ?: ""
        val prefabName = FloatingWindowManager.getPrefabName(model)
        serviceScope.launch { toggleOverlayCoroutine(prefabName, currentDollName ?: "") }
    }

    /**
     * A cached file with the same name and byte length counts as already copied. If the source is
     * missing or the copy fails, the original path is returned.
     */
    fun copyVrmToCacheIfNeeded(path: String): String {
        val source = File(path)
        if (!source.exists()) return path
        val cacheFile = File(VrmFileRepository.getVrmCacheDir(this), source.name)
        if (cacheFile.exists() && cacheFile.length() == source.length()) return cacheFile.absolutePath
        return try {
            FileInputStream(source).use { input -> FileOutputStream(cacheFile).use { input.copyTo(it) } }
            cacheFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy VRM to cache", e)
            path
        }
    }

    suspend fun loadDoll(dollId: String): Doll? = refreshDollFromDb(dollId)

    // ==================== 对话 ====================

    private fun sendInputText() {
        val text = inputEditText?.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        inputEditText?.setText("")
        // When the doll has not loaded yet, auto voice defaults to on.
        serviceScope.launch {
            sendMessageToBackend(text, currentDoll?.autoVoiceEnabled ?: true)
        }
    }

    fun sendTouchMessageToAI(message: String) {
        val trimmedMessage = message.trim()
        if (trimmedMessage.isEmpty()) return
        // Marks a touch response as in progress. Static callers read isTouchResponseComplete to
        // know when to accept touches again.
        isTouchMessagePending = true
        isTouchResponseComplete = false
        serviceScope.launch { awaitTouchMessageResponse(trimmedMessage) }
    }

    /**
     * Always returns Unit after the call. Any exception thrown by sendTouchMessageToAIResult
     * reaches the caller.
     */
    suspend fun touchMessageResult(message: String): Any? {
        sendTouchMessageToAIResult(message)
        return Unit
    }

    /**
     * The pending flag is cleared before broadcasting. A second call, for example from
     * stopVoicePlayback and then the audio timer, therefore sends nothing.
     */
    fun notifyTouchResponseCompleteIfNeeded() {
        if (isTouchMessagePending && !isPlayingVoice) {
            isTouchMessagePending = false
            isTouchResponseComplete = true
            notifyTouchResponseComplete()
        }
    }

    /**
     * 一轮对话：取人偶、调用 PetDialogManager、保存消息、增加亲密度，再按消息模式显示气泡和播放语音，
     * 并在 Unity 中触发对话动画。触碰消息（isTouch）失败时抛出，由 awaitTouchMessageResponse 处理。
     */
    suspend fun performBackendTurn(content: String, autoPlayResponseVoice: Boolean, isTouch: Boolean) {
        val dollId = currentDollId
        // For a touch message the error is thrown so awaitTouchMessageResponse can handle it. For
        // other messages the turn is skipped silently.
        if (dollId == null) {
            Log.w(TAG, "performBackendTurn: no current doll")
            if (isTouch) throw IllegalStateException("没有当前人偶")
            return
        }
        showWaitingText()
        try {
            // A fresh load is tried first, then the cached currentDoll. If both are null, the turn
            // fails.
            val doll = PerformBackendTurnCurrentDoll(this, dollId)() ?: currentDoll
                ?: throw IllegalStateException("人偶不存在: $dollId")
            currentDoll = doll
            // Touch messages are not saved as user messages; only the reply is stored.
            if (!isTouch) {
                messageRepository?.insertMessage(Message(dollId = dollId, content = content, isUser = true))
            }
            // A null output from the dialog call fails the turn, like a thrown error.
            val output = PerformBackendTurnOutput(this, doll, content, doll.chatModel)()
                ?: throw IllegalStateException("对话服务不可用")
            messageRepository?.insertMessage(
                Message(dollId = dollId, content = output.response, isUser = false, senderName = doll.name)
            )
            // Both sides of the turn go into recentTurns for the inspiration context.
            rememberTurn(content, output.response)
            PerformBackendTurnIntimacy(this, dollId)()

            val settings = floatingWindowSettings
            // Without settings the mode defaults to text plus voice, and both checks below pass.
            val mode = settings?.let { currentMessageMode(it) } ?: FloatingWindowSettings.MODE_TEXT_VOICE
            hideWaitingText()
            if (settings == null || settings.isTextMode(mode)) {
                showMessageBubble(output.response, currentBubbleColor)
            }
            // The dialog animation is sent to Unity only while the overlay is visible.
            if (isOverlayShowing) {
                UnityBridge.triggerDialogAnimation(doll.emotion.uppercase(), doll.personality)
            }
            scheduleMessageQueue(dollId, doll.name, output.messageQueue)

            // Voice plays only if the caller asked for it and the message mode includes voice.
            val speak = autoPlayResponseVoice && (settings == null || settings.isVoiceMode(mode))
            if (speak) {
                playVoiceForMessage(output.response, getCurrentDollVoiceId())
            } else if (isTouch) {
                // With no voice to wait for, a touch turn completes right away.
                isTouchMessagePending = false
                isTouchResponseComplete = true
                notifyTouchResponseComplete()
            }
        } catch (e: Exception) {
            // The waiting text must be hidden here as well, because the error skipped the normal
            // hide above.
            hideWaitingText()
            if (isTouch) throw e
            Log.e(TAG, "performBackendTurn failed", e)
            // The out-of-credits error gets its own message. Every other failure shows a generic
            // retry message.
            val text = if (e is InsufficientCreditsException) "V币余额不足，请先充值" else "发送失败，请稍后再试"
            showMessageBubble(text, currentBubbleColor)
        }
    }

    /**
     * 回复附带的消息队列：按各自延迟依次保存并显示
     */
    private fun scheduleMessageQueue(dollId: String, dollName: String, queue: List<MessageQueueItem>) {
        // The queue runs in its own coroutine, so the turn returns before the queued messages
        // appear.
        if (queue.isEmpty()) return
        serviceScope.launch {
            for (item in queue) {
                // The delays run one after another. Items with delaySec 2 and 3 appear at about 2
                // s and 5 s. Cancelling the scope drops any items not yet shown.
                delay(item.delaySec * 1000L)
                messageRepository?.insertMessage(
                    Message(dollId = dollId, content = item.message, isUser = false, senderName = dollName)
                )
                showMessageBubble(item.message, currentBubbleColor)
            }
        }
    }

    /**
     * Each turn adds two lines and the oldest are dropped past 10, so at most five exchanges are
     * kept.
     */
    private fun rememberTurn(userText: String, reply: String) {
        recentTurns.addLast("用户: $userText")
        recentTurns.addLast("${currentDollName ?: "人偶"}: $reply")
        while (recentTurns.size > 10) recentTurns.removeFirst()
    }

    fun analyzeRecentContext(): String = recentTurns.joinToString("\n")

    // ==================== 灵感 ====================

    fun showInspirationDialog() {
        showInspirationLoading(true)
        serviceScope.launch { showInspirationDialog(this@FloatingWindowService) }
    }

    /**
     * Throws when there is no doll, no dialog manager or no suggestion, so the caller can show an
     * error.
     */
    suspend fun generateInspirationSuggestionsWithAI(): List<String> {
        val doll = currentDoll ?: throw IllegalStateException("没有当前人偶")
        val manager = petDialogManager ?: throw IllegalStateException("对话服务不可用")
        // Takes the last 10 stored messages, sorts them oldest first and labels each as user or
        // assistant.
        val recent = messageRepository?.getRecentMessagesByDollId(doll.id, 10).orEmpty()
            .sortedBy { it.timestamp }
            .map { (if (it.isUser) "user" else "assistant") to it.content }
        // first() waits for the first emitted session. Missing credentials become empty strings.
        val session = userPreferences?.authSession?.first()
        val result = manager.generateInspirationSuggestions(doll, recent, session?.username.orEmpty(), session?.password.orEmpty())
        if (result.suggestions.isEmpty()) throw IllegalStateException("没有生成灵感")
        return result.suggestions
    }

    fun showInspirationLoading(show: Boolean) {
        inspirationLoading?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * 灵感菜单：选中的建议填入输入框
     */
    fun showInspirationPopupMenu(suggestions: List<String>) {
        val anchor = inspirationButton ?: return
        val popup = PopupMenu(this, anchor)
        // Each item id is set to its list index, so the click handler maps it straight back to the
        // suggestion.
        suggestions.forEachIndexed { index, text -> popup.menu.add(0, index, index, text) }
        popup.setOnMenuItemClickListener { item ->
            inputEditText?.setText(suggestions[item.itemId])
            // Puts the cursor at the end of the inserted text.
            inputEditText?.setSelection(inputEditText?.text?.length ?: 0)
            true
        }
        popup.show()
    }

    // ==================== 语音输入 ====================

    fun startRecording() {
        var recorder: MediaRecorder? = null
        try {
            // Each recording gets a new cache file named after the current time.
            val file = File(cacheDir, "voice_input_${System.currentTimeMillis()}.m4a")
            // The Context constructor exists from Android 12. Earlier versions use the no-argument
            // constructor.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
            // The recorder and file are stored only after start succeeds.
            mediaRecorder = recorder
            recordedFile = file
            isRecording = true
            recordingStartTime = System.currentTimeMillis()
            recordingWaveView?.let {
                it.visibility = View.VISIBLE
                startRecordingWaveAnimation(it, 0)
            }
            Log.d(TAG, "Recording started: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording", e)
            if (recorder !== mediaRecorder) recorder?.release()
            mediaRecorder?.release()
            mediaRecorder = null
            isRecording = false
            Toast.makeText(this, "无法开始录音", Toast.LENGTH_SHORT).show()
        }
    }

    private fun finishVoiceInput() {
        // The guard ensures that repeated UP and CANCEL events stop the recording only once.
        if (!isRecording) return
        isRecording = false
        recordingWaveView?.visibility = View.GONE
        // The file is taken and the field cleared, so a later recording cannot reuse it.
        val file = recordedFile
        recordedFile = null
        serviceScope.launch { stopVoiceRecording(this@FloatingWindowService, true, file) }
    }

    /**
     * 录音转文字后作为一条用户消息发送
     */
    suspend fun processRecordedAudio(file: File?) {
        // A missing or empty file ends the flow before any waiting text or action is recorded.
        if (file == null || !file.exists() || file.length() == 0L) {
            Log.w(TAG, "No recorded audio to process")
            return
        }
        recordVoiceChatAction()
        showWaitingText()
        // Transcription runs on the IO dispatcher, and the finally block deletes the audio even
        // when transcription throws.
        val text = try {
            withContext(Dispatchers.IO) { transcribeRecordedAudio(file) }
        } finally {
            file.delete()
        }
        hideWaitingText()
        if (text.isNullOrBlank()) {
            Toast.makeText(this, "没有听清，请再说一次", Toast.LENGTH_SHORT).show()
            return
        }
        // Voice input always asks for a spoken reply, whatever the doll's auto-voice setting.
        sendMessageToBackend(text, true)
    }

    fun startRecordingWaveAnimation(view: View, delay: Long) {
        pulse(view, delay).apply {
            addListener(RecordingWaveAnimationEndListener(this@FloatingWindowService, view))
            start()
        }
    }

    fun startSpeakingWaveAnimation(view: View, delay: Long) {
        pulse(view, delay).apply {
            addListener(SpeakingWaveAnimationEndListener(this@FloatingWindowService, view))
            start()
        }
    }

    /**
     * One pulse lasts 800 ms: the view grows from 0.8 to 1.2 scale while fading from 0.6 to fully
     * transparent.
     */
    private fun pulse(view: View, delay: Long): AnimatorSet = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(view, View.SCALE_X, 0.8f, 1.2f),
            ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.8f, 1.2f),
            ObjectAnimator.ofFloat(view, View.ALPHA, 0.6f, 0f)
        )
        duration = 800
        startDelay = delay
    }

    // ==================== 语音回复 ====================

    fun onDollStartSpeaking() {
        // Starts the speaking wave. onDollStopSpeaking only clears the flag.
        isDollSpeaking = true
        speakingWaveView?.let {
            it.visibility = View.VISIBLE
            startSpeakingWaveAnimation(it, 0)
        }
    }

    fun onDollStopSpeaking() {
        // 波纹在当前一轮动画结束时隐藏（SpeakingWaveAnimationEndListener）
        isDollSpeaking = false
    }

    /**
     * Uses the doll's own voice if it is not blank, otherwise the manager's stored voice, then
     * maps the result through Constants.mapVoiceId.
     */
    fun getCurrentDollVoiceId(): String =
        Constants.mapVoiceId(currentDoll?.voice?.takeIf { it.isNotBlank() } ?: FloatingWindowManager.getCurrentDollVoice(this))

    /**
     * PLAY_MESSAGE_VOICE 广播：用当前人偶的音色播放
     */
    fun playMessageVoice(message: String) {
        // Runs the suspend overload with null as its first argument.
        serviceScope.launch { playMessageVoice(null, message) }
    }

    /**
     * PLAY_TOUCH_VOICE 广播：播放触碰回复
     */
    fun playTouchVoice(text: String) {
        serviceScope.launch { playVoiceForMessage(text, getCurrentDollVoiceId()) }
    }

    /**
     * stop can throw if the player never started, so release still runs after the exception is
     * caught.
     */
    fun stopVoicePlayback() {
        currentMediaPlayer?.let { player ->
            try {
                player.stop()
            } catch (e: Exception) {
                Log.d(TAG, "MediaPlayer stop: ${e.message}")
            }
            player.release()
        }
        currentMediaPlayer = null
        // Drops the pending end timer so it cannot fire after a manual stop.
        handler.removeCallbacks(unityAudioEndRunnable)
        // Unity is told to stop lip sync only when it was playing and the overlay is visible.
        if (isPlayingVoice && isOverlayShowing) {
            UnityPlayer.UnitySendMessage("LipSyncAudioReceiver", "StopLipSync", "")
        }
        isPlayingVoice = false
        onDollStopSpeaking()
    }

    /**
     * 大悬浮窗显示时：下载音频、解码为 PCM 交给 Unity 播放并口型同步
     */
    suspend fun sendAudioUrlToUnity(url: String) {
        // Download and decoding run on the IO dispatcher.
        withContext(Dispatchers.IO) { downloadAudioAndSendToUnity(url) }
    }

    /**
     * PCM（16 位）以 "采样率|声道数|Base64" 发给 Unity 的 LipSyncAudioReceiver
     */
    fun sendAudioToUnity(pcm: ByteArray) {
        // NO_WRAP keeps the Base64 on one line, inside the pipe-separated message.
        val encoded = Base64.encodeToString(pcm, Base64.NO_WRAP)
        UnityPlayer.UnitySendMessage("LipSyncAudioReceiver", "PlayPcmAudio", "$pcmSampleRate|$pcmChannels|$encoded")
        // Duration in ms = bytes × 1000 / (rate × channels × 2). For example, 48000 bytes at 24000
        // Hz mono gives 1000 ms. coerceAtLeast(1) prevents division by zero if the rate or channel
        // count is 0.
        val durationMs = pcm.size * 1000L / (pcmSampleRate * pcmChannels * 2).coerceAtLeast(1)
        handler.removeCallbacks(unityAudioEndRunnable)
        handler.postDelayed(unityAudioEndRunnable, durationMs)
    }

    /**
     * 音频文件解码为 16 位 PCM：WAV 直接取数据块，其他格式（MP3 等）用 MediaCodec 解码
     */
    fun decodeMp3ToPcm(file: File): ByteArray? {
        // A WAV file is read directly. When readWavPcm returns null, MediaCodec is tried. Any
        // exception yields null.
        return try {
            readWavPcm(file) ?: decodeWithMediaCodec(file)
        } catch (e: Exception) {
            Log.e(TAG, "[LIP_SYNC] 音频解码失败", e)
            null
        }
    }

    private fun readWavPcm(file: File): ByteArray? {
        val bytes = file.readBytes()
        // The first 12 bytes must be "RIFF", a size field and "WAVE". Otherwise null sends the
        // caller to MediaCodec.
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        // WAV fields are little-endian.
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Chunk scanning starts after the 12-byte RIFF header.
        var pos = 12
        var bits = 16
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            val size = buffer.getInt(pos + 4)
            val body = pos + 8
            when (id) {
                "fmt " -> {
                    // In the fmt chunk, channels are at offset 2, sample rate at 4 and bits per
                    // sample at 14.
                    pcmChannels = buffer.getShort(body + 2).toInt()
                    pcmSampleRate = buffer.getInt(body + 4)
                    bits = buffer.getShort(body + 14).toInt()
                }
                "data" -> {
                    // Only 16-bit data is returned. Other bit depths go to the MediaCodec path.
                    if (bits != 16) return null
                    // The end is clamped in case the data chunk claims more bytes than the file
                    // holds.
                    val end = (body + size).coerceAtMost(bytes.size)
                    return bytes.copyOfRange(body, end)
                }
            }
            // Chunks with odd sizes carry one pad byte. A 7-byte chunk at position 12 puts the
            // next chunk at 12 + 8 + 7 + 1 = 28.
            pos = body + size + (size and 1)
        }
        return null
    }

    private fun decodeWithMediaCodec(file: File): ByteArray? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            // Uses the first track whose MIME type starts with "audio/". With none, the method
            // returns null.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            pcmSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            pcmChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Each queue and dequeue call below waits at most 10 ms.
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            val out = ByteArrayOutputStream()
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var idle = 0
                // The loop ends at end of stream, or after 200 dequeues in a row produce no output
                // buffer.
                while (idle < 200) {
                    if (!inputDone) {
                        val inIndex = codec.dequeueInputBuffer(10000)
                        if (inIndex >= 0) {
                            val buf = codec.getInputBuffer(inIndex)!!
                            val size = extractor.readSampleData(buf, 0)
                            // A negative read means the extractor has no more samples, so the
                            // end-of-stream flag is queued once.
                            if (size < 0) {
                                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val outIndex = codec.dequeueOutputBuffer(info, 10000)
                    when {
                        outIndex >= 0 -> {
                            // Any output resets the idle count.
                            idle = 0
                            val buf = codec.getOutputBuffer(outIndex)!!
                            // Copies info.size bytes starting at info.offset from the decoder
                            // buffer.
                            val chunk = ByteArray(info.size)
                            buf.position(info.offset)
                            buf.get(chunk)
                            out.write(chunk)
                            codec.releaseOutputBuffer(outIndex, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                        }
                        // The decoder's actual output rate and channel count replace the values
                        // read from the container.
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            pcmSampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            pcmChannels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                        else -> idle++
                    }
                }
            } finally {
                // The codec is stopped and released even when decoding throws.
                codec.stop()
                codec.release()
            }
            return out.toByteArray()
        } finally {
            extractor.release()
        }
    }
}
