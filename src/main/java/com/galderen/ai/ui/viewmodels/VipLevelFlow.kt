package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.model.UserProfile

// File purpose:
// Maps a user profile flow to a flow of the profile's VIP level.
class VipLevelFlow(private val source: kotlinx.coroutines.flow.Flow<UserProfile>) : kotlinx.coroutines.flow.Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        // Each collect starts a fresh collection of source, so nothing is shared or cached between
        // collectors.
        source.collect(VipLevelFlowCollector(collector))
    }
}
