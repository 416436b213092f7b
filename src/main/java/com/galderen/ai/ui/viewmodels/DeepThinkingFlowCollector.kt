package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll

// File purpose:
// Collector adapter that converts doll entity events to deep-thinking booleans;
// a missing doll maps to false.
class DeepThinkingFlowCollector<T>(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>)
    : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null passes this nullable cast and is emitted as false; any other non-Doll value throws
        // ClassCastException.
        val d = value as Doll?
        collector.emit(d?.isDeepThinkingEnabled ?: false)
    }
}
