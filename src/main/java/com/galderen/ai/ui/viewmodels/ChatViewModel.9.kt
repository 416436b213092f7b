package com.galderen.ai.ui.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.dnd.DndChatHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ChatViewModel(
    internal val messageRepository: MessageRepository,
    private val userProfilePreferences: UserProfilePreferences,
    internal val petDialogManager: PetDialogManager,
    internal val taskRepository: TaskRepository,
    internal val dndChatHandler: DndChatHandler,
    internal val dollId: String
) : ViewModel() {

    private var lastStoryUserInputTime: Long = 0L
    private val _isLoading = MutableStateFlow(false)
    private val _insufficientCreditsEvent = MutableStateFlow<InsufficientCreditsEvent?>(null)

    /**
     * 处理D&D模式消息
     *
     * @param content 用户输入或选项标题
     */
    internal fun handleDndModeMessageInternal(content: String) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                try {
                    // 1. 处理用户输入
                    lastStoryUserInputTime = System.currentTimeMillis()
                    // 检测是否为临时操作命令
                    val isDiceRolling = isDndCreationCommand(content)
                    val isCreationCommand = isDiceRolling || content.startsWith("confirm_") ||
                        content.startsWith("select_") || content.startsWith("role_") ||
                        content.startsWith("doll_") || content.startsWith("refresh_") ||
                        content == "prev_step" || content == "retry"

                    val isInCreationFlowForUser = creationStep.value != null

                    // 创建流程中的选项点击或自由文本：确认带选项的AI消息
                    if (!isCreationCommand && isInCreationFlowForUser) {
                        val lastOptionMessage = messageRepository.getLastUnconfirmedDollMessageWithActions(dollId)
                        if (lastOptionMessage != null) {
                            messageRepository.confirmMessage(lastOptionMessage.id, content)
                        }
                    }

                    val userResponses = dndChatHandler.handleUserInput(content, dollId)

                    // 处理返回的AI回复（包括积分不足情况）
                    userResponses.forEach { msg ->
                        // 检查是否是积分不足通知
                        if (msg.content == "INSUFFICIENT_VCOIN_MARKER") {
                            val userProfile = userProfilePreferences.userProfile.first()
                            // A missing profile reports 0 V coins in the event.
                            val currentVCoin = userProfile?.vCoin ?: 0.0f
                            _insufficientCreditsEvent.value = InsufficientCreditsEvent(
                                currentVCoin = currentVCoin,
                                requiredAmount = 5.0f,
                                message = "故事模式需要消耗V币，请充值后继续"
                            )
                            // Only skips inserting the marker message itself; later messages in
                            // the list are still inserted and the rest of the flow continues.
                            return@forEach
                        }
                        messageRepository.insertMessage(msg)
                    }

                    // 等待挂起的掷骰AI回复
                    val pendingAiResponses = dndChatHandler.awaitPendingDiceAiResponse()
                    if (pendingAiResponses.isNotEmpty()) {
                        pendingAiResponses.forEach { msg ->
                            messageRepository.insertMessage(msg)
                        }
                    }

                    // 写入故事事件（D&D 对话模式）
                    if (!isDiceRolling) {
                        // Dice-roll commands write no story events, neither the user line nor any
                        // reply.
                        try {
                            petDialogManager.appendStoryEvent(
                                dollId = dollId,
                                role = "user",
                                content = content
                            )
                            // Only non-blank NARRATION replies enter the story log, so the credit
                            // marker, other message types and "⚠️"-prefixed notices are left out.
                            val allResponses = userResponses + pendingAiResponses
                            allResponses.forEach { msg ->
                                if (msg.content != "INSUFFICIENT_VCOIN_MARKER" &&
                                    msg.messageType == MessageType.NARRATION &&
                                    msg.content.isNotBlank() &&
                                    !msg.content.startsWith("⚠️")) {
                                    petDialogManager.appendStoryEvent(
                                        dollId = dollId,
                                        role = "assistant",
                                        content = msg.content
                                    )
                                }
                            }
                        } catch (_: Exception) {
                            // 写入失败不影响主流程
                        }
                    }
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "DND mode error", e)
                    postAssistantMessage("故事模式处理出错，请重试。")
                    // Skips action recording for a failed turn; the finally block still clears the
                    // loading flag.
                    return@launch
                }

                // Kept in its own try so a failed action record never triggers the error message
                // posted above.
                try {
                    val authSession = loadAuthSession()
                    // A userId of -1 counts as no signed-in user and nothing is recorded.
                    if (authSession != null && authSession.userId != -1) {
                        taskRepository.recordAction(authSession.userId, ActionType.CHAT, mapOf("dollId" to dollId, "mode" to "dnd"))
                    }
                } catch (_: Exception) {
                    // 非关键路径
                }
            } finally {
                // Runs on every exit path, including the early return@launch.
                _isLoading.value = false
            }
        }
    }
}
