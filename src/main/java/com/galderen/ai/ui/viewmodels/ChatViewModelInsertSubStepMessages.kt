/*
 * Inserts the messages one by one, in order; the first failure stops the loop and is logged, not
 * rethrown.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Message

/**
 * 插入子步骤消息
 */
internal suspend fun ChatViewModel.insertSubStepMessages(messages: List<Message>) {
    try {
        messages.forEach { msg ->
            messageRepository.insertMessage(msg)
        }
    } catch (e: Exception) {
        android.util.Log.e("ChatViewModel", "insertSubStepMessages error", e)
    }
}
