/*
 * Forwards each Preferences snapshot downstream as the stored last-sync timestamp, one Long per
 * snapshot received.
 */
package com.galderen.ai.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将偏好设置映射为上次同步时间，未设置时为 0
 */
internal class LastSyncTimeMappedCollector(
    private val downstream: FlowCollector<Long>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key becomes 0L, which means never synced.
        val lastSyncTime = value[DollRepositoryImpl.LAST_SYNC_TIME_KEY]
            ?: 0L
        downstream.emit(lastSyncTime)
    }
}
