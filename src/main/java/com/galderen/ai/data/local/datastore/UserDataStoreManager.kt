package com.galderen.ai.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * User-specific DataStore Manager.
 *
 * Each user has their own isolated DataStore instance.
 *
 * Usage:
 * - Call getUserPreferences(userId) to get or create a user-specific DataStore
 * - Call deleteUserPreferences(userId) to clean up
 */
@Singleton
class UserDataStoreManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val dataStores = mutableMapOf<String, DataStore<Preferences>>()

    fun getUserPreferences(userId: String): DataStore<Preferences> {
        // One cached DataStore per userId. The userId goes into the file name as given.
        return dataStores.getOrPut(userId) {
            PreferenceDataStoreFactory.create(
                produceFile = {
                    File(context.filesDir, "datastore/user_prefs_$userId.preferences_pb")
                }
            )
        }
    }

    fun deleteUserPreferences(userId: String) {
        // Dropping the cached instance does not close it.
        dataStores.remove(userId)
        // File.delete returns false for a missing file rather than throwing.
        try {
            // The file lives in a subdirectory, so Context.deleteFile cannot be used here
            File(context.filesDir, "datastore/user_prefs_$userId.preferences_pb").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the cached instances are dropped. The files stay on disk.
     */
    fun clearAllDataStores() {
        dataStores.clear()
    }
}
