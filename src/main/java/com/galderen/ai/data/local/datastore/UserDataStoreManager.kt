package com.galderen.ai.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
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
    // Each DataStore runs in its own scope; once that scope has finished cancelling, the store is
    // closed and its file released.
    private val scopes = mutableMapOf<String, CoroutineScope>()

    fun getUserPreferences(userId: String): DataStore<Preferences> {
        // One cached DataStore per userId. The userId goes into the file name as given.
        return dataStores.getOrPut(userId) {
            PreferenceDataStoreFactory.create(
                scope = CoroutineScope(Dispatchers.IO + SupervisorJob()).also { scopes[userId] = it },
                produceFile = {
                    File(context.filesDir, "datastore/user_prefs_$userId.preferences_pb")
                }
            )
        }
    }

    fun deleteUserPreferences(userId: String) {
        // The cached instance is closed, so a later getUserPreferences can open the file again.
        dataStores.remove(userId)
        scopes.remove(userId)?.let { runBlocking { it.coroutineContext.job.cancelAndJoin() } }
        // File.delete returns false for a missing file rather than throwing.
        try {
            // The file lives in a subdirectory, so Context.deleteFile cannot be used here
            File(context.filesDir, "datastore/user_prefs_$userId.preferences_pb").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The cached instances are closed and dropped. The files stay on disk.
     */
    fun clearAllDataStores() {
        dataStores.clear()
        runBlocking { scopes.values.forEach { it.coroutineContext.job.cancelAndJoin() } }
        scopes.clear()
    }
}
