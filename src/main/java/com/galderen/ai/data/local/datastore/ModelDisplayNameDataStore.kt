package com.galderen.ai.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Declared at top level, so the process keeps a single DataStore over the "model_display_names"
 * file, also for the instance that getInstance builds after clearInstance.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "model_display_names")

/**
 * DataStore manager for storing model display names.
 *
 * This class is responsible for:
 * - Storing custom display names for models
 * - Retrieving display names by model ID (fileName)
 * - Providing a Flow to observe display name changes
 *
 * Uses Jetpack DataStore for type-safe, coroutine-based access.
 */
class ModelDisplayNameDataStore private constructor(
    private val context: Context
) {
    private val appContext = context.applicationContext

    companion object {
        private const val PREF_KEY_PREFIX = "model_display_name_"

        @Volatile
        private var INSTANCE: ModelDisplayNameDataStore? = null

        /**
         * Returns the singleton instance, creating it with the application context if needed.
         */
        fun getInstance(context: Context): ModelDisplayNameDataStore {
            // Double-checked locking. @Volatile makes the instance published inside the lock
            // visible to threads that skip it.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ModelDisplayNameDataStore(context.applicationContext).also { INSTANCE = it }
            }
        }

        /**
         * Clears the singleton instance.
         */
        fun clearInstance() {
            INSTANCE = null
        }
    }

    /**
     * Gets the display name for a model by its fileName (model ID).
     *
     * Uses a unified preference key `model_display_name_${fileName}` for storage.
     *
     * @param fileName The file name of the model (used as model ID/filePath key).
     * @return A Flow that emits the display name, or null if not set.
     */
    fun getDisplayName(fileName: String): Flow<String?> {
        val key = stringPreferencesKey("$PREF_KEY_PREFIX$fileName")
        // Emits null while no name is set. It re-emits on every change to the file, even when this
        // key is unchanged.
        return appContext.dataStore.data
            .map { preferences ->
                preferences[key]
            }
    }

    /**
     * Sets the display name for a model by its fileName.
     *
     * Uses a unified preference key `model_display_name_${fileName}` for storage.
     *
     * @param fileName The file name of the model (used as model ID/filePath key).
     * @param displayName The display name to set.
     */
    suspend fun setDisplayName(fileName: String, displayName: String) {
        val key = stringPreferencesKey("$PREF_KEY_PREFIX$fileName")
        // edit is an atomic read-modify-write and suspends until the change is written.
        appContext.dataStore.edit { preferences ->
            preferences[key] = displayName
        }
    }

    /**
     * Removes the display name for a model by its fileName.
     *
     * @param fileName The file name of the model (used as model ID/filePath key).
     */
    suspend fun removeDisplayName(fileName: String) {
        val key = stringPreferencesKey("$PREF_KEY_PREFIX$fileName")
        // Removing a key that is not present leaves the file as it was.
        appContext.dataStore.edit { preferences ->
            preferences.remove(key)
        }
    }

    /**
     * Gets all display names as a map.
     *
     * @return A map from model fileName to display name.
     */
    suspend fun getAllDisplayNames(): Map<String, String> {
        // first() takes one snapshot and does not keep observing.
        val preferences = appContext.dataStore.data.first()
        // asMap() covers every key in the file, so only prefixed keys are kept. Each value is cast
        // to String, so a prefixed key holding another type throws. Example:
        // "model_display_name_a.gguf" becomes "a.gguf".
        return preferences.asMap()
            .filterKeys { it.name.startsWith(PREF_KEY_PREFIX) }
            .mapKeys { it.key.name.removePrefix(PREF_KEY_PREFIX) }
            .mapValues { it.value as String }
    }
}
