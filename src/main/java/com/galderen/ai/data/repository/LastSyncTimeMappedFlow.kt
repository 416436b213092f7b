/*
 * Exposes a Preferences flow as a flow of last-sync times; each collect subscribes upstream anew
 * through LastSyncTimeMappedCollector.
 */
package com.galderen.ai.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 获取上次同步时间
 */
internal class LastSyncTimeMappedFlow(
    private val upstream: Flow<Preferences>
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LastSyncTimeMappedCollector(collector))
    }
}
