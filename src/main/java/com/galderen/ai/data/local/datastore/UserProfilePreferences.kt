package com.galderen.ai.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore for user profile data.
 */
val Context.userProfileDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_profile")
