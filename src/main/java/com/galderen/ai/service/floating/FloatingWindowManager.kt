/*
 * Coordinates opening and closing of the floating doll window. It drives FloatingWindowService,
 * KeepAliveService and the Unity overlay activity, and mirrors the current doll into
 * SharedPreferences. showFloatingWindow checks overlay permission and a time window measured from
 * unityInitStartTime, then either queues the request, drops it or runs doShowFloatingWindow.
 * doShowFloatingWindow saves state, builds the model descriptor and starts the components.
 * hideFloatingWindow starts a cooldown that later open requests respect. The query methods first
 * reconcile the in-memory flag with FloatingWindowService.isRunning() and then reload the
 * persisted values. All timers post to the main looper and share the same unguarded object fields.
 */
package com.galderen.ai.service.floating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.repository.VrmFileRepository
import com.galderen.ai.unity.UnityOverlayActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object FloatingWindowManager {
    
    /**
     * The preference file and keys below hold the current doll snapshot, so getters can reread it
     * after the in-memory fields are lost.
     */
    private const val PREFS_NAME = "floating_window_prefs"
    private const val KEY_IS_RUNNING = "is_running"
    private const val KEY_CURRENT_DOLL_ID = "current_doll_id"
    private const val KEY_CURRENT_DOLL_NAME = "current_doll_name"
    private const val KEY_CURRENT_DOLL_MODEL = "current_doll_model"
    private const val KEY_CURRENT_DOLL_AVATAR = "current_doll_avatar"
    private const val KEY_CURRENT_DOLL_BUBBLE_COLOR = "current_doll_bubble_color"
    private const val KEY_CURRENT_DOLL_VOICE = "current_doll_voice"
    
    /**
     * These fields mirror the persisted snapshot; restoreState overwrites all seven on every
     * getter call and on every query made while the service runs.
     */
    private var isRunning = false
    private var currentDollId: String? = null
    private var currentDollName: String? = null
    private var currentDollModel: String? = null
    private var currentDollAvatar: String? = null
    private var currentBubbleColor: String? = null
    private var currentDollVoice: String? = null

    /**
     * unityInitializing marks both an open in progress (set by showFloatingWindow) and the
     * cooldown after a close (set by hideFloatingWindow); unityInitStartTime is the single
     * reference time for both windows.
     */
    private var unityInitializing = false
    private var unityInitStartTime = 0L
    /**
     * A request that arrives inside the cooldown is parked here until the polling runnable in
     * startCooldownCheck opens it or it is cancelled.
     */
    private var pendingOpenAfterCooldown = false
    private var pendingOpenDoll: Doll? = null
    private var cooldownCheckHandler: android.os.Handler? = null
    /**
     * overlayLoading locks the open button; isOverlayLoading lets it expire
     * OVERLAY_LOADING_TIMEOUT_MS after overlayLoadingStartTime, even if no completion call
     * arrives.
     */
    private var overlayLoading = false
    private var overlayLoadingStartTime = 0L
    /**
     * Requests with elapsed time between the 3000 ms cooldown and these 5000 ms are dropped; for
     * example elapsed 1200 is queued, 4000 is ignored and 6000 clears the flag and opens.
     */
    private const val UNITY_INIT_PROTECT_MS = 5000L
    
    /**
     * 关闭大悬浮窗后的冷却期（毫秒）
     */
    private const val UNITY_INIT_COOLDOWN_MS = 3000L
    private const val OVERLAY_LOADING_TIMEOUT_MS = 10000L
    
    /**
     * 3D模型ID到Prefab名称的映射
     *(模型ID) -> (Prefab名称)
     */
    private val model3DMap = mapOf(
        "model_1" to "黑长直",
        "model_2" to "丧宅",
        "model_3" to "小黄毛",
        "model_4" to "杀手",    // 杀手
        "model_5" to "电波",    // 电波
        "model_6" to "黑皮小鬼",
        "model_7" to "眼镜",
        "model_8" to "mmo",     // 成熟
        "model_9" to "whiteA",     // 白色秘书
    )
    
    /**
     * 模型ID到显示名称的映射
     */
    private val modelDisplayNameMap = mapOf(
        "model_1" to "黑长直",
        "model_2" to "丧宅",
        "model_3" to "小黄毛",
        "model_4" to "冷酷",    // 杀手
        "model_5" to "天然",    // 电波
        "model_6" to "黑皮小鬼",
        "model_7" to "眼镜",
        "model_8" to "成熟",    // mmo
        "model_9" to "白色秘书"      // whiteA
    )
    
    /**
     * 根据模型ID获取Prefab名称
     * 如果没有映射，则直接使用模型ID作为名称
     */
    fun getPrefabName(modelId: String): String {
        // Unknown ids pass through unchanged, e.g. "model_8" gives "mmo" but "abc" gives "abc".
        return model3DMap[modelId] ?: modelId
    }
    
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * apply() updates the preferences in memory at once and writes to disk in the background, so a
     * restoreState right after this call already sees the new values.
     */
    private fun saveState(context: Context) {
        getPrefs(context).edit().apply {
            putBoolean(KEY_IS_RUNNING, isRunning)
            putString(KEY_CURRENT_DOLL_ID, currentDollId)
            putString(KEY_CURRENT_DOLL_NAME, currentDollName)
            putString(KEY_CURRENT_DOLL_MODEL, currentDollModel)
            putString(KEY_CURRENT_DOLL_AVATAR, currentDollAvatar)
            putString(KEY_CURRENT_DOLL_BUBBLE_COLOR, currentBubbleColor)
            putString(KEY_CURRENT_DOLL_VOICE, currentDollVoice)
            apply()
        }
    }
    
    /**
     * Missing keys fall back to false and null, so a fresh install reads as not running with no
     * doll.
     */
    private fun restoreState(context: Context) {
        val prefs = getPrefs(context)
        isRunning = prefs.getBoolean(KEY_IS_RUNNING, false)
        currentDollId = prefs.getString(KEY_CURRENT_DOLL_ID, null)
        currentDollName = prefs.getString(KEY_CURRENT_DOLL_NAME, null)
        currentDollModel = prefs.getString(KEY_CURRENT_DOLL_MODEL, null)
        currentDollAvatar = prefs.getString(KEY_CURRENT_DOLL_AVATAR, null)
        currentBubbleColor = prefs.getString(KEY_CURRENT_DOLL_BUBBLE_COLOR, null)
        currentDollVoice = prefs.getString(KEY_CURRENT_DOLL_VOICE, null)
    }
    
    /**
     * Each getter reloads from preferences first, so it returns the last saved snapshot rather
     * than whatever the fields held before.
     */
    fun getCurrentDollModel(context: Context): String? {
        restoreState(context)
        return currentDollModel
    }
    
    fun getCurrentDollAvatar(context: Context): String? {
        restoreState(context)
        return currentDollAvatar
    }
    
    fun getCurrentDollBubbleColor(context: Context): String? {
        restoreState(context)
        return currentBubbleColor
    }
    
    fun getCurrentDollVoice(context: Context): String? {
        restoreState(context)
        return currentDollVoice
    }
    
    fun hasOverlayPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }
    
    fun requestOverlayPermission(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${activity.packageName}")
        )
        // The user's choice returns to the activity's onActivityResult under
        // REQUEST_OVERLAY_PERMISSION (1001).
        activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION)
    }
    
    /**
     * If the service is not running, a stale running flag is cleared and saved (only id and name
     * are reset), and opening is allowed; otherwise the persisted flag decides. The same
     * reconciliation block is repeated in the other query methods.
     */
    fun canOpenFloatingWindow(context: Context): Boolean {
        if (!FloatingWindowService.isRunning()) {
            if (isRunning) {
                isRunning = false
                currentDollId = null
                currentDollName = null
                saveState(context)
            }
            return true
        }
        restoreState(context)
        return !isRunning
    }
    
    fun getCurrentFloatingDoll(context: Context): Pair<String, String>? {
        if (!FloatingWindowService.isRunning()) {
            if (isRunning) {
                isRunning = false
                currentDollId = null
                currentDollName = null
                saveState(context)
            }
            return null
        }
        restoreState(context)
        return if (isRunning && currentDollId != null) {
            // A running entry with no saved name still yields a pair, using a placeholder name.
            Pair(currentDollId!!, currentDollName ?: "未知人偶")
        } else {
            null
        }
    }
    
    fun showFloatingWindow(context: Context, doll: Doll) {
        // Without overlay permission the request is dropped silently; callers must check or
        // request permission themselves.
        if (!hasOverlayPermission(context)) {
            return
        }
        
        val currentTime = System.currentTimeMillis()
        
        // 检查是否正在冷却期或初始化保护期内
        if (unityInitializing) {
            // elapsed counts from the last open or close, whichever set unityInitStartTime most
            // recently.
            val elapsed = currentTime - unityInitStartTime
            
            // 3秒冷却期内
            if (elapsed < UNITY_INIT_COOLDOWN_MS) {
                Log.w("FloatingWindowManager", "[PROTECT] 冷却期内 (${elapsed}ms/3000ms)，记录待打开请求，等待冷却期结束")
                // 记录待打开的请求，等待冷却期结束后自动打开
                pendingOpenAfterCooldown = true
                // Only the latest doll is kept: a second tap inside the cooldown replaces the
                // queued doll and restarts the polling loop.
                pendingOpenDoll = doll
                // 设置加载状态，锁定开启按钮
                overlayLoading = true
                overlayLoadingStartTime = currentTime
                // 启动检查任务
                startCooldownCheck(context)
                return
            }
            
            // 5秒保护期内：忽略请求
            if (elapsed < UNITY_INIT_PROTECT_MS) {
                Log.w("FloatingWindowManager", "[PROTECT] Unity正在初始化中 (${elapsed}ms/5000ms)，忽略打开请求")
                return
            }
            
            // 5秒保护期已过，可以操作
            Log.d("FloatingWindowManager", "[PROTECT] Unity初始化保护期已过，允许操作")
            // Past 5000 ms the flag is considered stale and the open proceeds as if idle.
            unityInitializing = false
        }
        
        // 不在冷却期，可以操作
        // 如果之前有排队的请求，取消它（用户点击了新的按钮）
        pendingOpenAfterCooldown = false
        pendingOpenDoll = null
        cooldownCheckHandler?.removeCallbacksAndMessages(null)
        cooldownCheckHandler = null
        
        // The user-stopped flag set by hide and close is cleared before starting, so the service
        // is started with it off.
        FloatingWindowService.setUserStopped(false)
        
        // 标记开始初始化，进入5秒保护期
        unityInitializing = true
        unityInitStartTime = currentTime
        // 设置加载状态，锁定开启按钮
        overlayLoading = true
        overlayLoadingStartTime = currentTime
        
        Log.d("FloatingWindowManager", "[PROTECT] 开始打开大悬浮窗，设置初始化保护 5000ms，开关已锁定")
        
        doShowFloatingWindow(context, doll)
    }
    
    /**
     * 启动冷却期检查任务
     * 每100ms检查一次，冷却期结束后自动调用doShowFloatingWindow
     */
    private fun startCooldownCheck(context: Context) {
        // Replacing the handler after clearing its callbacks keeps at most one polling loop alive.
        cooldownCheckHandler?.removeCallbacksAndMessages(null)
        cooldownCheckHandler = android.os.Handler(android.os.Looper.getMainLooper())
        
        val checkRunnable = object : Runnable {
            override fun run() {
                // When the request was cancelled or superseded, the loop ends and releases the
                // button lock it set.
                if (!pendingOpenAfterCooldown || pendingOpenDoll == null) {
                    // 没有待处理的请求，结束检查
                    overlayLoading = false
                    return
                }
                
                val currentTime = System.currentTimeMillis()
                val elapsed = currentTime - unityInitStartTime
                
                // Polling every 100 ms: a request queued at elapsed 1200 ms opens on the first
                // tick at or after 3000 ms.
                if (elapsed >= UNITY_INIT_COOLDOWN_MS) {
                    // 冷却期已过，自动打开悬浮窗
                    Log.d("FloatingWindowManager", "[PROTECT] 冷却期结束，自动打开大悬浮窗")
                    val doll = pendingOpenDoll!!
                    pendingOpenAfterCooldown = false
                    FloatingWindowService.setUserStopped(false)
                    pendingOpenDoll = null
                    
                    // 重新标记初始化状态并执行打开
                    unityInitializing = true
                    unityInitStartTime = currentTime
                    doShowFloatingWindow(context, doll)
                } else {
                    // 继续检查
                    cooldownCheckHandler?.postDelayed(this, 100)
                }
            }
        }
        
        cooldownCheckHandler?.postDelayed(checkRunnable, 100)
    }
    
    /**
     * 取消待打开的请求
     */
    fun cancelPendingOpen() {
        // Only a queued request is cancelled; a loading lock from a direct open is left untouched.
        if (pendingOpenAfterCooldown) {
            Log.d("FloatingWindowManager", "[PROTECT] 取消待打开的请求")
            pendingOpenAfterCooldown = false
            pendingOpenDoll = null
            overlayLoading = false
            cooldownCheckHandler?.removeCallbacksAndMessages(null)
            cooldownCheckHandler = null
        }
    }
    
    /**
     * 实际执行打开悬浮窗的方法
     */
    private fun doShowFloatingWindow(context: Context, doll: Doll) {
        // The full snapshot is saved before any component starts, so the getters already return
        // the new doll's model, avatar, color and voice.
        isRunning = true
        currentDollId = doll.id
        currentDollName = doll.name
        currentDollModel = doll.model3D
        currentDollAvatar = doll.avatar
        currentBubbleColor = doll.bubbleColor
        currentDollVoice = doll.voice
        saveState(context)
        
        var modelInfo: String
        // modelInfo is "kind|model|name": an upload with a file path gets the cached file path and
        // the doll name, while a built-in model repeats its prefab name, e.g. model_8 gives
        // "builtin|mmo|mmo".
        if (doll.model3DType == "upload" && doll.vrmFilePath != null) {
            val safeModelPath = ensureVrmFileAccessible(context, doll.vrmFilePath)
            modelInfo = "upload|$safeModelPath|${doll.name}"
        } else {
            val prefabName = getPrefabName(doll.model3D)
            modelInfo = "builtin|$prefabName|$prefabName"
        }
        Log.d("FloatingWindowManager", "Starting Unity with modelInfo: $modelInfo (model3DType: ${doll.model3DType})")
        
        // The service receives "custom_vrm" for uploads and the prefab name otherwise, matching
        // the branch above.
        val modelId = if (doll.model3DType == "upload" && doll.vrmFilePath != null) "custom_vrm" else getPrefabName(doll.model3D)
        FloatingWindowService.startService(
            context = context,
            dollId = doll.id,
            dollName = doll.name,
            dollAvatar = doll.avatar,
            modelId = modelId,
            bubbleColor = doll.bubbleColor
        )
        // The service, the keep-alive service and then the Unity overlay activity are started in
        // that order.
        KeepAliveService.start(context)
        UnityOverlayActivity.startWithModelInfo(context, doll.id, doll.name, modelInfo)
        
        // After 500 ms the service is told the overlay is showing; setOverlayShowing sends nothing
        // if the service has stopped by then.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            setOverlayShowing(context, true)
        }, 500)
    }
    
    fun hideFloatingWindow(context: Context) {
        // Closing releases the button lock at once, even while a load is still in flight.
        if (overlayLoading) {
            Log.d("FloatingWindowManager", "[PROTECT] 大悬浮窗关闭，取消加载状态")
            overlayLoading = false
        }
        
        // 设置冷却期状态（3秒）
        unityInitializing = true
        unityInitStartTime = System.currentTimeMillis()
        Log.d("FloatingWindowManager", "[PROTECT] 大悬浮窗已关闭，设置冷却期 3000ms")
        
        // This reset runs 3000 ms later unconditionally and is not cancelled by a later open.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            unityInitializing = false
            Log.d("FloatingWindowManager", "[PROTECT] 冷却期结束，允许再次打开")
        }, UNITY_INIT_COOLDOWN_MS)
        // The user-stopped flag is set before the stop request, so the service sees it when it
        // shuts down.
        FloatingWindowService.setUserStopped(true)
        context.stopService(Intent(context, FloatingWindowService::class.java))
        // All seven fields are cleared and saved here, unlike the query reconciliation, which
        // clears only the flag, id and name.
        isRunning = false
        currentDollId = null
        currentDollName = null
        currentDollModel = null
        currentDollAvatar = null
        currentBubbleColor = null
        currentDollVoice = null
        saveState(context)
    }
    
    fun isFloatingWindowRunningForDoll(context: Context, dollId: String): Boolean {
        if (!FloatingWindowService.isRunning()) {
            if (isRunning) {
                isRunning = false
                currentDollId = null
                currentDollName = null
                saveState(context)
            }
            return false
        }
        restoreState(context)
        // This is true only when the service is alive and the persisted id equals dollId.
        return isRunning && currentDollId == dollId
    }
    
    fun isAnyFloatingWindowRunning(context: Context): Boolean {
        if (!FloatingWindowService.isRunning()) {
            if (isRunning) {
                isRunning = false
                currentDollId = null
                currentDollName = null
                saveState(context)
            }
            return false
        }
        restoreState(context)
        return isRunning
    }
    
    /**
     * Only memory is cleared and nothing is saved. With isRunning now false, the reconciliation
     * blocks skip their save, so the persisted values remain until another saveState.
     */
    internal fun onServiceStopped() {
        isRunning = false
        currentDollId = null
        currentDollName = null
    }
    
    fun isOverlayLoading(): Boolean {
        // Expiry is checked lazily: at 10500 ms since loading began this resets the flag and
        // returns false.
        if (!overlayLoading) return false
        
        val elapsed = System.currentTimeMillis() - overlayLoadingStartTime
        if (elapsed > OVERLAY_LOADING_TIMEOUT_MS) {
            Log.w("FloatingWindowManager", "[PROTECT] 大悬浮窗加载超时 (${elapsed}ms)，强制重置加载状态")
            overlayLoading = false
            return false
        }
        
        return true
    }
    
    fun markOverlayLoadingComplete() {
        if (overlayLoading) {
            // This is a no-op when the lock was already released by a timeout, a close or a
            // cancel.
            val loadingTime = System.currentTimeMillis() - overlayLoadingStartTime
            Log.d("FloatingWindowManager", "[PROTECT] 大悬浮窗加载完成，耗时 ${loadingTime}ms")
            overlayLoading = false
        }
    }
    
    /**
     * Resolution order: null gives ""; an existing file is cached; a missing file is looked up by
     * name in the private VRM directory and cached; otherwise the original path is returned
     * unchanged.
     */
    private fun ensureVrmFileAccessible(context: Context, modelFilePath: String?): String {
        if (modelFilePath == null) return ""
        
        val sourceFile = File(modelFilePath)
        if (!sourceFile.exists()) {
            Log.w("FloatingWindowManager", "模型文件在私有目录中未找到: $modelFilePath")
            val privateDir = VrmFileRepository.getVrmPrivateDir(context)
            val fileName = sourceFile.name
            val newFile = File(privateDir, fileName)
            if (newFile.exists()) {
                Log.d("FloatingWindowManager", "使用替代路径找到模型文件: ${newFile.absolutePath}")
                return copyVrmToCache(context, newFile)
            }
            return modelFilePath
        }
        return copyVrmToCache(context, sourceFile)
    }
    
    private fun copyVrmToCache(context: Context, privateFile: File): String {
        val cacheDir = VrmFileRepository.getVrmCacheDir(context)
        val cacheFile = File(cacheDir, privateFile.name)
        
        // A cached copy is reused when it has the same name and byte length; no content comparison
        // is made.
        if (cacheFile.exists() && cacheFile.length() == privateFile.length()) {
            Log.d("FloatingWindowManager", "模型缓存文件已存在: ${cacheFile.absolutePath}")
            return cacheFile.absolutePath
        }
        
        try {
            // Otherwise the private file is copied over any existing cache file; on any exception
            // the private path is returned instead.
            FileInputStream(privateFile).use { input ->
                FileOutputStream(cacheFile).use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            }
            Log.d("FloatingWindowManager", "模型文件已复制到缓存: ${cacheFile.absolutePath}")
            return cacheFile.absolutePath
        } catch (e: Exception) {
            Log.e("FloatingWindowManager", "复制模型文件到缓存失败", e)
            return privateFile.absolutePath
        }
    }
    
    /**
     * 完全关闭悬浮窗
     */
    fun closeFloatingWindowCompletely(context: Context) {
        Log.d("FloatingWindowManager", "Closing floating window completely")
        
        // 设置用户主动停止标志
        FloatingWindowService.setUserStopped(true)
        cancelPendingOpen()
        
        // 停止浮动窗口服务
        FloatingWindowService.stopService(context)
        
        // 清理状态
        isRunning = false
        currentDollId = null
        currentDollName = null
        saveState(context)
        
        Log.d("FloatingWindowManager", "Floating window completely closed")
    }
    
    /**
     * 切换浮动窗口到新的人偶
     */
    fun switchFloatingWindow(context: Context, newDoll: Doll) {
        Log.d("FloatingWindowManager", "Switching floating window to doll: ${newDoll.name}")
        
        // 通知当前悬浮窗已关闭
        FloatingWindowStateManager.notifyFloatingWindowClosed()
        
        // 如果UnityOverlayActivity正在运行，先发送广播关闭它
        if (UnityOverlayActivity.isRunning()) {
            Log.d("FloatingWindowManager", "Closing current UnityOverlayActivity")
            context.sendBroadcast(Intent("com.galderen.ai.CLOSE_UNITY_OVERLAY"))
        }
        
        // 延迟一下再切换
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // 如果FloatingWindowService正在运行，先停止它
            if (FloatingWindowService.isRunning()) {
                Log.d("FloatingWindowManager", "Stopping current FloatingWindowService")
                hideFloatingWindow(context)
            }
            
            // 重置状态
            isRunning = false
            currentDollId = null
            currentDollName = null
            saveState(context)
            
            // 启动新的人偶悬浮窗
            Log.d("FloatingWindowManager", "Starting new doll floating window")
            showFloatingWindow(context, newDoll)
        }, 500) // 延迟500ms
    }
    
    /**
     * 设置大悬浮窗显示状态，并通知FloatingWindowService
     * 不改变isRunning状态
     */
    fun setOverlayShowing(context: Context, showing: Boolean) {
        Log.d("FloatingWindowManager", "setOverlayShowing: $showing, isRunning stays: $isRunning")
        
        // 通知FloatingWindowService大悬浮窗已显示或已隐藏
        if (FloatingWindowService.isRunning()) {
            // The show or hide signal is delivered as a service start intent whose action the
            // service handles.
            val intent = Intent(context, FloatingWindowService::class.java)
            if (showing) {
                intent.action = "com.galderen.ai.ACTION_OVERLAY_SHOWN"
            } else {
                intent.action = "com.galderen.ai.ACTION_OVERLAY_HIDDEN"
            }
            try {
                // Exceptions thrown by startService are logged and swallowed, so the state signal
                // can be lost without the caller knowing.
                context.startService(intent)
            } catch (e: Exception) {
                Log.e("FloatingWindowManager", "Failed to send overlay state broadcast", e)
            }
        }
    }
    
    /**
     * 悬浮窗关闭广播的Action
     */
    const val ACTION_FLOATING_WINDOW_CLOSED = "com.galderen.ai.ACTION_FLOATING_WINDOW_CLOSED"
    /**
     * This is the request code passed by requestOverlayPermission to startActivityForResult.
     */
    const val REQUEST_OVERLAY_PERMISSION = 1001
}
