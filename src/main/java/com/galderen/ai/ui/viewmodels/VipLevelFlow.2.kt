package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.model.UserProfile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a flow of user profiles to their VIP levels. */
class VipLevelFlow(
    private val source: Flow<UserProfile>
) : Flow<Int> {
    /**
     * Each collect call collects source again, because this flow keeps no state and caches
     * nothing.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(VipLevelMapCollector(collector))
    }
}
