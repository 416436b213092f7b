package com.galderen.ai.unity

import android.util.Log

/**
 * Unity 与 Android 通信桥梁
 * Unity 调用 Android：通过 AndroidJavaClass 直接调用此类的静态方法
 * Android 调用 Unity：通过 UnityPlayer.UnitySendMessage()
 */
object UnityBridge {
    private const val TAG = "UnityBridge"

    // 触碰反馈管理器
    private var touchFeedbackManager: TouchFeedbackManager? = null

    /**
     * 设置触碰反馈管理器
     * @param manager 触碰反馈管理器
     */
    fun setTouchFeedbackManager(manager: TouchFeedbackManager) {
        // Holds one manager; a later call replaces it without releasing the previous one. Until
        // one is set, touch callbacks are dropped.
        touchFeedbackManager = manager
        Log.d(TAG, "TouchFeedbackManager set")
    }

    /**
     * 模型加载回调
     */
    private var onDollLoadedCallback: ((dollId: String) -> Unit)? = null

    /**
     * 设置模型加载回调
     * @param callback 当Unity中的模型加载完成时调用的回调函数
     */
    fun setOnDollLoadedCallback(callback: (dollId: String) -> Unit) {
        onDollLoadedCallback = callback
        Log.d(TAG, "OnDollLoaded callback set")
    }

    /**
     * 清除模型加载回调
     */
    fun clearOnDollLoadedCallback() {
        onDollLoadedCallback = null
        Log.d(TAG, "OnDollLoaded callback cleared")
    }

    /**
     * Unity 准备就绪回调
     * 由 Unity 场景加载完成后调用
     * @param param 参数（仅记录日志）
     */
    @JvmStatic
    fun OnUnityReady(param: String) {
        // Unity calls these as static methods through AndroidJavaClass, so @JvmStatic and the
        // exact names are needed for its lookup to resolve.
        Log.d(TAG, "OnUnityReady called with param: $param")
        // 更新 UnityManager 状态
        UnityManager.getInstance().onUnityReady()
    }

    /**
     * Unity 模型触摸回调
     * @param param 触碰点参数，以“|”分隔，第一段为身体部位
     */
    @JvmStatic
    fun OnDollTouched(param: String) {
        Log.d(TAG, "OnDollTouched (Tap): $param")

        // E.g. "Head|0.1|0.2" gives "Head"; a param without "|" is used whole. split always
        // returns at least one element, so the "" fallback never applies.
        val bodyPart = param.split("|").getOrNull(0) ?: ""
        touchFeedbackManager?.onDollTapped(bodyPart)
    }

    /**
     * Unity 模型抚摸回调（拖拽）
     * @param param 触碰点参数，以“|”分隔，第一段为身体部位
     */
    @JvmStatic
    fun OnDollStroked(param: String) {
        Log.d(TAG, "OnDollStroked: $param")

        val bodyPart = param.split("|").getOrNull(0) ?: ""
        touchFeedbackManager?.onDollStroked(bodyPart)
    }

    /**
     * Unity 模型加载完成回调
     * @param param 模型数据参数
     */
    @JvmStatic
    fun OnDollLoaded(param: String) {
        Log.d(TAG, "OnDollLoaded called with param: $param")
        // Receives the raw param; nothing happens when no callback is set.
        onDollLoadedCallback?.invoke(param)
    }

    /**
     * 触发Android端的Unity对话动画
     * @param emotion 情绪类型
     * @param personality 性格类型
     */
    fun triggerDialogAnimation(emotion: String, personality: String) {
        Log.d(TAG, "Triggering dialog animation: emotion=$emotion, personality=$personality")

        try {
            // 通过Unity的UnitySendMessage发送消息到Unity
            // Unity端需要有一个GameObject接收这个消息
            val unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer")
            val unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage",
                String::class.java, String::class.java, String::class.java)

            // 发送消息到Unity的GameObject "DollAnimationController"
            // 消息格式：emotion|personality
            val message = "$emotion|$personality"
            // Static method, so the receiver is null. Unity routes this to TriggerDialogAnimation
            // on the GameObject "DollAnimationController"; ("happy", "shy") sends "happy|shy".
            unitySendMessageMethod.invoke(null, "DollAnimationController",
                "TriggerDialogAnimation", message)

            Log.d(TAG, "Dialog animation trigger sent to Unity: $message")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to trigger dialog animation: ${e.message}")
        }
    }

}
