package com.galderen.ai.dnd.data

// 会话日志
data class SessionLog(
    val sessions: List<SessionEntry> = emptyList()
)
