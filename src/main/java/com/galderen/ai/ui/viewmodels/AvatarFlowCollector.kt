package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.model.UserProfile

// File purpose:
// Collector adapter from profile events to avatar values.
class AvatarFlowCollector<T>(private val collector: kotlinx.coroutines.flow.FlowCollector<String>)
    : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a UserProfile throws ClassCastException; each profile yields exactly
        // one avatar.
        collector.emit((value as UserProfile).avatar)
    }
}
