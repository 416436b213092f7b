/*
 * Handles a tapped story-mode action in two steps. First, the message that offered it is marked
 * confirmed with a label. Then the action id is routed, mostly as text to the story-mode message
 * handler, or to a save-then-exit flow.
 */
package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal suspend fun ChatViewModel.runDndAction(
    messageId: String?,
    actionLabel: String?,
    actionPayload: String?,
    actionId: String,
) {
    if (messageId != null) {
        val message = messageRepository.getMessageById(messageId)
        // Only unconfirmed messages are confirmed, so repeat taps keep the first recorded label.
        if (message != null && !message.isConfirmed) {
            // The label falls back from the explicit label to the payload, then to one derived
            // from the id.
            val selectedLabel = actionLabel ?: actionPayload ?: getActionLabelFromId(actionId)
            messageRepository.confirmMessage(messageId, selectedLabel)
        }
    }

    when (actionId) {
        "select_fantasy" -> handleDndModeMessageInternal("史诗奇幻")

        "confirm_exit_creation",
        "confirm_dnd",
        -> handleDndModeMessageInternal(actionId)

        "select_scifi" -> handleDndModeMessageInternal("科幻冒险")

        "select_wuxia" -> handleDndModeMessageInternal("武侠江湖")

        "select_mystery" -> handleDndModeMessageInternal("悬疑推理")

        "new_story" -> handleDndModeMessageInternal("新故事")

        "cancel_dnd" -> handleDndModeMessageInternal("取消")

        "save_and_exit" -> {
            // The save runs in its own coroutine, so this function returns before saving ends.
            viewModelScope.launch {
                _isSaving.value = true
                try {
                    val saveResult = dndChatHandler.quickSave()
                    // On a failed save the mode is not exited, and the user is asked to retry.
                    if (!saveResult.isSuccess) {
                        postAssistantMessage("⚠️ 保存失败: ${saveResult.exceptionOrNull()?.message}\n请重试")
                        return@launch
                    }
                    dndChatHandler.exitDndMode()
                    postAssistantMessage("📖 已退出故事模式\n\n当前进度已保存，随时可以继续冒险！")
                } finally {
                    // The saving flag is cleared on every exit, including the early return and
                    // exceptions.
                    _isSaving.value = false
                }
            }
        }

        "cancel_exit" -> {
            postAssistantMessage("继续冒险吧！")
        }

        else -> {
            // Save-loading ids are passed verbatim; any other unknown action sends its payload, or
            // the id when there is none.
            if (actionId.startsWith("load_save_")) {
                handleDndModeMessageInternal(actionId)
            } else {
                val payload = actionPayload ?: actionId
                handleDndModeMessageInternal(payload)
            }
        }
    }
}
