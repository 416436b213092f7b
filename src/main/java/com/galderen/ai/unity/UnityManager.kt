/*
 * Keeps one process-wide UnityPlayer and forwards commands to named Unity objects through
 * UnitySendMessage. getInstance lazily creates the singleton, and initialize builds the player and
 * sets the ready flags. attachToContainer and detachFromContainer then move that same player view
 * between FrameLayouts. Every command method funnels into sendMessageToUnity, which drops messages
 * until isInitialized is true. onDestroy tears everything down and clears the singleton, so the
 * next getInstance builds a fresh manager.
 */
package com.galderen.ai.unity

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Unity 播放器管理器
 * 单例模式，集中管理 Unity 生命周期
 */
class UnityManager private constructor() {

    companion object {
        private const val TAG = "UnityManager"
        @Volatile
        private var instance: UnityManager? = null

        fun getInstance(): UnityManager {
            return instance ?: synchronized(this) {
                instance ?: UnityManager().also { instance = it }
            }
        }

        /**
         * 销毁当前实例
         */
        fun destroyInstance() {
            instance?.onDestroy()
            instance = null
        }
    }

    // Unity Player 实例
    private var unityPlayer: UnityPlayer? = null

    // 是否已初始化
    private var isInitialized = false

    // 是否正在初始化
    private var isInitializing = false

    // Unity 是否就绪
    private val _isReady = MutableStateFlow(false)
    /**
     * Read-only view of _isReady. It becomes true after a successful initialize or onUnityReady,
     * and false after a failed initialize or onDestroy.
     */
    val isReady: StateFlow<Boolean> = _isReady

    // 容器 FrameLayout
    private var container: FrameLayout? = null

    /**
     * 初始化 Unity
     * @param context 应用 Context
     */
    fun initialize(context: Context) {
        // Repeated calls are ignored, so a second UnityPlayer is never built while one exists or
        // is being built.
        if (isInitialized || isInitializing) {
            Log.d(TAG, "Already initialized or initializing")
            return
        }

        isInitializing = true
        Log.d(TAG, "Initializing Unity...")

        try {
            // 创建 UnityPlayer
            unityPlayer = UnityPlayer(context)

            // 标记为就绪（假设加载成功）
            _isReady.value = true
            isInitialized = true
            isInitializing = false

            Log.d(TAG, "Unity initialized successfully")
        } catch (e: Exception) {
            // isInitialized stays false here, so later commands are dropped and another initialize
            // call can retry.
            Log.e(TAG, "Failed to initialize Unity", e)
            isInitializing = false
            _isReady.value = false
        }
    }

    /**
     * 销毁后重新初始化 Unity
     * @param context 应用 Context
     */
    fun reinitialize(context: Context) {
        Log.d(TAG, "Reinitializing Unity...")
        onDestroy()
        // onDestroy cleared the singleton, so this manager re-registers itself before rebuilding.
        // Without this, the next getInstance would return a different manager from the one holding
        // the new player.
        instance = this
        initialize(context)
    }

    /**
     * 获取 UnityPlayer 视图（可添加到任意容器）
     */
    fun getUnityView(): View? {
        // UnityPlayer is itself a View, so it is returned directly. The result is null before
        // initialize and after onDestroy.
        return unityPlayer
    }

    /**
     * 将 Unity 视图添加到容器
     * @param container 目标容器
     */
    fun attachToContainer(container: FrameLayout) {
        this.container = container

        // A View can have only one parent, so the player leaves its current FrameLayout before
        // being added here, filling the container in both directions.
        unityPlayer?.let { player ->
            // 从原来的父容器移除
            if (player.parent != null) {
                (player.parent as? FrameLayout)?.removeView(player)
            }

            // 添加到新容器
            container.addView(player, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))

            Log.d(TAG, "Unity view attached to container")
        } ?: run {
            Log.w(TAG, "UnityPlayer is null, cannot attach")
        }
    }

    /**
     * 从容器移除 Unity 视图（但不销毁）
     */
    fun detachFromContainer() {
        unityPlayer?.let { player ->
            if (player.parent != null) {
                (player.parent as? FrameLayout)?.removeView(player)
                Log.d(TAG, "Unity view detached from container")
            }
        }
        container = null
    }

    /**
     * 设置 Unity 模式
     * @param mode 模式名称
     */
    fun setMode(mode: String) {
        Log.d(TAG, "Setting mode: $mode")
        sendMessageToUnity("GameManager", "SetMode", mode)
    }

    /**
     * 加载角色预设
     * @param prefabName 预设名称
     */
    fun loadDoll(prefabName: String) {
        Log.d(TAG, "Loading doll: $prefabName")
        sendMessageToUnity("DollManager", "LoadDoll", prefabName)
    }

    /**
     * 触发动画
     * @param animationName 动画名称
     */
    fun triggerAnimation(animationName: String) {
        Log.d(TAG, "Triggering animation: $animationName")
        sendMessageToUnity("DollAnimator", "TriggerAnimation", animationName)
    }

    /**
     * 触发表情
     * @param expressionName 表情名称
     */
    fun triggerExpression(expressionName: String) {
        Log.d(TAG, "Triggering expression: $expressionName")
        sendMessageToUnity("DollExpression", "TriggerExpression", expressionName)
    }

    /**
     * 设置角色缩放
     * @param scale 缩放值
     */
    fun setScale(scale: Float) {
        Log.d(TAG, "Setting scale: $scale")
        sendMessageToUnity("DollTransform", "SetScale", scale.toString())
    }

    /**
     * 设置角色旋转
     * @param rotation 旋转参数
     */
    fun setRotation(rotation: String) {
        Log.d(TAG, "Setting rotation: $rotation")
        sendMessageToUnity("DollTransform", "SetRotation", rotation)
    }

    /**
     * 设置自动旋转
     * @param enable 是否启用
     */
    fun setAutoRotate(enable: Boolean) {
        Log.d(TAG, "Setting auto rotate: $enable")
        sendMessageToUnity("DollTransform", "SetAutoRotate", enable.toString())
    }

    /**
     * 设置预览参数
     * @param scale 缩放
     * @param rotateSpeed 旋转速度
     */
    fun setPreviewParams(scale: Float, rotateSpeed: Float) {
        Log.d(TAG, "Setting preview params: scale=$scale, rotateSpeed=$rotateSpeed")
        // Both values travel as one pipe-joined string: scale 1.5 and speed 30.0 become
        // "1.5|30.0".
        sendMessageToUnity("PreviewController", "SetParams", "$scale|$rotateSpeed")
    }

    /**
     * 发送消息到 Unity
     */
    private fun sendMessageToUnity(gameObject: String, method: String, param: String) {
        // Only the flag is checked. UnitySendMessage is a static call and does not go through the
        // unityPlayer field.
        if (!isInitialized) {
            Log.w(TAG, "Unity not initialized, cannot send message")
            return
        }

        try {
            UnityPlayer.UnitySendMessage(gameObject, method, param)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send message to Unity", e)
        }
    }

    /**
     * 标记 Unity 已就绪
     */
    fun onUnityReady() {
        // Sets the same flags as a successful initialize but leaves unityPlayer unchanged. After
        // this call, sendMessageToUnity forwards messages.
        _isReady.value = true
        isInitialized = true
        Log.d(TAG, "Unity is ready")
    }

    /**
     * 暂停 Unity
     */
    fun onPause() {
        // Does nothing when no player exists; onResume behaves the same way.
        unityPlayer?.pause()
    }

    /**
     * 恢复 Unity
     */
    fun onResume() {
        unityPlayer?.resume()
    }

    /**
     * 销毁 Unity
     */
    fun onDestroy() {
        Log.d(TAG, "Destroying UnityManager")

        // The view is detached before destroy, so no container still holds the player being torn
        // down. The flags are reset so a later initialize can run again.
        detachFromContainer()
        unityPlayer?.destroy()
        unityPlayer = null
        isInitialized = false
        isInitializing = false
        _isReady.value = false
        instance = null
    }
}
