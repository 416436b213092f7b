/*
 * Turns tap and stroke events on body parts into a Chinese sentence and hands it to
 * FloatingWindowService.sendTouchMessageStatic, with only one touch reply in flight at a time.
 * onDollTapped and onDollStroked both go through handleTouchAction, which drops the event unless
 * the local isResponseComplete flag and FloatingWindowService.isTouchResponseComplete() both
 * report done, then clears the flag before sending. The flag returns to true through the
 * TOUCH_RESPONSE_COMPLETE broadcast, onAIResponseComplete or resetState. release cancels the
 * coroutine scope and unregisters the receiver.
 */
package com.galderen.ai.unity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.galderen.ai.service.floating.FloatingWindowService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

/**
 * 触碰反馈管理器
 * 处理Unity模型触碰事件，并发送触碰消息
 */
class TouchFeedbackManager(private val context: Context) {

    private val TAG = "TouchFeedbackManager"
    /**
     * Construction time in milliseconds, used only in log lines to tell instances apart.
     */
    private val instanceId = System.currentTimeMillis()

    // 协程作用域
    private val coroutineScope = CoroutineScope(Dispatchers.Main + Job())

    // 当前V币余额（仅用于显示）
    private var vCoinBalance: Float = 0f

    // 触碰反馈回复状态标志（防止重复触发）
    private var isResponseComplete = true

    // 广播接收器，用于接收AI回复完成通知
    private val touchResponseReceiver = object : BroadcastReceiver() {
        // Runs on the main thread, since registration passes no handler; any matching broadcast
        // reopens the gate regardless of which touch it answers.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                when (action) {
                    "com.galderen.ai.TOUCH_RESPONSE_COMPLETE" -> {
                        Log.d(TAG, "Received TOUCH_RESPONSE_COMPLETE broadcast, instanceId=$instanceId")
                        isResponseComplete = true
                    }
                }
            }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so touchResponseReceiver
     * must stay above this block, and bodyPartNames, declared below, is not yet set here.
     */
    init {
        Log.d(TAG, "TouchFeedbackManager created: instanceId=$instanceId")
        // 注册广播接收器以接收AI回复完成通知
        try {
            val filter = IntentFilter("com.galderen.ai.TOUCH_RESPONSE_COMPLETE")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.registerReceiver(touchResponseReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(touchResponseReceiver, filter)
            }
            Log.d(TAG, "Broadcast receiver registered successfully, instanceId=$instanceId")
        } catch (e: Exception) {
            // A failed registration is only logged; the gate then reopens only through
            // onAIResponseComplete or resetState.
            Log.e(TAG, "Failed to register broadcast receiver: ${e.message}")
        }
    }

    // 部位中文名称映射
    private val bodyPartNames = mapOf(
        "Head" to "头部",
        "Face" to "脸颊",
        "Hand" to "手",
        "Body" to "身体",
        "Leg" to "腿"
    )

    /**
     * 动作类型
     */
    enum class ActionType {
        TAP,    // 点击
        STROKE  // 抚摸
    }

    /**
     * 触碰消息数据类
     */
    data class TouchMessage(
        val bodyPart: String,
        val actionType: ActionType,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * 处理模型点击事件
     * @param bodyPart 身体部位
     */
    fun onDollTapped(bodyPart: String) {
        Log.d(TAG, "Doll tapped on: $bodyPart")
        handleTouchAction(bodyPart, ActionType.TAP)
    }

    /**
     * 处理模型抚摸事件
     * @param bodyPart 身体部位
     */
    fun onDollStroked(bodyPart: String) {
        Log.d(TAG, "Doll stroked on: $bodyPart")
        handleTouchAction(bodyPart, ActionType.STROKE)
    }

    /**
     * 更新V币余额（仅用于显示，不检查）
     * @param balance 新的余额
     */
    fun updateVCoinBalance(balance: Float) {
        vCoinBalance = balance
        Log.d(TAG, "V币余额更新(仅显示): $balance, instanceId=$instanceId")
    }

    /**
     * 处理触碰动作
     */
    private fun handleTouchAction(bodyPart: String, actionType: ActionType) {
        Log.d(TAG, "handleTouchAction called: bodyPart=$bodyPart, actionType=$actionType, vCoinBalance=$vCoinBalance(仅显示), isResponseComplete=$isResponseComplete, instanceId=$instanceId")

        // 检查是否可以触发触碰反馈（防止重复触发）
        if (!isResponseComplete) {
            // A second tap arriving before the first reply completes ends here, so only one
            // message is sent for the pair.
            Log.d(TAG, "触碰回复尚未完成，忽略本次触摸，instanceId=$instanceId")
            return
        }

        // 检查FloatingWindowService是否也处于已完成状态
        if (!FloatingWindowService.isTouchResponseComplete()) {
            // The local flag is left true on this path, so a later touch is accepted as soon as
            // the service reports its reply complete.
            Log.d(TAG, "FloatingWindowService 报告触摸回复尚未完成，忽略本次触摸，instanceId=$instanceId")
            return
        }

        // 设置回复未完成状态
        isResponseComplete = false

        // 创建触碰消息（V币检查已移到后端）
        val touchMessage = TouchMessage(bodyPart, actionType)
        Log.d(TAG, "Sending touch message to backend (VCoin check moved to backend), instanceId=$instanceId")

        // 发送到后端
        sendTouchMessage(touchMessage)
    }

    /**
     * 发送触碰消息到后端
     */
    private fun sendTouchMessage(touchMessage: TouchMessage) {
        Log.d(TAG, "sendTouchMessage called, instanceId=$instanceId")

        // 转换为中文描述
        val bodyPartName = bodyPartNames[touchMessage.bodyPart] ?: touchMessage.bodyPart
        // Unknown parts fall back to the raw key: a TAP on "Face" gives "用户触碰了你的脸颊", while a
        // STROKE on "Tail" gives "用户抚摸了你的Tail".
        val actionName = when (touchMessage.actionType) {
            ActionType.TAP -> "触碰了"
            ActionType.STROKE -> "抚摸了"
        }

        val message = "用户${actionName}你的$bodyPartName"

        // 使用FloatingWindowService的静态方法发送消息
        Log.d(TAG, "Sending touch message via static method: $message, instanceId=$instanceId")

        // The second argument is true only when the raw, untranslated part key is exactly "Head".
        FloatingWindowService.sendTouchMessageStatic(message, touchMessage.bodyPart == "Head")
        Log.d(TAG, "Static method call completed")
    }

    
    /**
     * 设置AI回复完成状态
     */
    fun onAIResponseComplete() {
        Log.d(TAG, "AI response completed, setting isResponseComplete=true, instanceId=$instanceId")
        isResponseComplete = true
    }

    /**
     * 重置状态
     */
    fun resetState() {
        Log.d(TAG, "Force resetting touch feedback state")
        isResponseComplete = true
    }

    /**
     * 释放资源
     */
    fun release() {
        coroutineScope.cancel()
        // 注销广播接收器
        try {
            // Throws if the receiver was never registered or was already unregistered, so a second
            // release call only logs; after release, broadcasts no longer reopen the gate.
            context.unregisterReceiver(touchResponseReceiver)
            Log.d(TAG, "Broadcast receiver unregistered, instanceId=$instanceId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unregister broadcast receiver: ${e.message}")
        }
    }
}
