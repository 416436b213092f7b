package com.galderen.ai.data.model

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message

/**
 * 消息列表中的一个会话：人偶、最后一条消息与未读数
 */
data class ChatSession(
    val doll: Doll,
    val lastMessage: Message,
    val unreadCount: Int
)
