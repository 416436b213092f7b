/*
 * Key function that identifies a message by its id.
 */
package com.galderen.ai.ui.screens.chat

import com.galderen.ai.data.local.entity.Message

internal object ChatHistoryMessageKey : Function1<Message, Any> {
    override fun invoke(it: Message): Any {
        return it.id
    }
}
