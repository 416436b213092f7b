package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Message

/** 根据时间戳过滤消息列表 */
private fun List<Message>.filterMessagesSince(since: Long): List<Message> =
    if (since > 0) this.filter { it.timestamp >= since } else this
