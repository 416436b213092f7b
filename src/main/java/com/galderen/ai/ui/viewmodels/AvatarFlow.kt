package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.model.UserProfile

// File purpose:
// Maps a user profile flow to a flow of the profile's avatar.
class AvatarFlow(private val source: kotlinx.coroutines.flow.Flow<UserProfile>) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // Each collect starts a fresh collection of source, so nothing is shared or cached between
        // collectors.
        source.collect(AvatarFlowCollector(collector))
    }
}
