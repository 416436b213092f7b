package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.model.UserProfile

// File purpose:
// Collector adapter from profile events to VIP level values.
class VipLevelFlowCollector<T>(private val collector: kotlinx.coroutines.flow.FlowCollector<Int>)
    : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a UserProfile throws ClassCastException; each profile yields exactly
        // one level.
        collector.emit((value as UserProfile).vipLevel)
    }
}
