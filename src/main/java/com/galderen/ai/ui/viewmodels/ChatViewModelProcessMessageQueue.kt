package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.remote.api.MessageQueueItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.processMessageQueue(model: ChatViewModel, queue: List<MessageQueueItem>) {
        for (item in queue) {
            // Delays are per item, not absolute: delaySec 2 then 3 posts at 2 s and 5 s. Any check
            // below returns, dropping all remaining items.
            delay(item.delaySec * 1000L)
            if (!isActive) return
            // DND mode: discard buffered messages silently, don't post
            if (model.isDndMode.value) return
            // Cancel immediately if creation kicked in during buffering
            if (model.creationStep.value != null) return
            
            model.postAssistantMessage(item.message)
        }
    }
