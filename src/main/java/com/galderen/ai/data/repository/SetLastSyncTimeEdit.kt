/*
 * Writes the captured timestamp under the shared last-sync key whenever invoked with a
 * MutablePreferences.
 */
package com.galderen.ai.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 设置上次同步时间
 */
internal class SetLastSyncTimeEdit(
    private val time: Long
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DollRepositoryImpl.LAST_SYNC_TIME_KEY] = time
    }
}
