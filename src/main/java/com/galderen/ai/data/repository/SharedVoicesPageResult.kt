package com.galderen.ai.data.repository

import com.galderen.ai.data.model.Voice

/**
 * 共享语音分页结果
 */
data class SharedVoicesPageResult(
    val voices: List<Voice>,
    val hasMore: Boolean
)
