/*
 * Persists one user's profile, V-coin balances and the last version check time in the
 * "user_profile" Preferences DataStore. Reads go through the userProfile and lastVersionCheckTime
 * flows, which map the current snapshot and fill in defaults for unset keys. Every write runs in
 * its own DataStore edit transaction, so read-modify-write steps such as adding or spending coins
 * see the latest committed values and are applied one at a time. The limited V-coin balance has an
 * expiry timestamp that the add methods set and checkAndClearExpiredLimitedVCoin enforces.
 */
package com.galderen.ai.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.galderen.ai.data.model.UserProfile
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore for user profile data.
 */
val Context.userProfileDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_profile")

@Singleton
class UserProfilePreferences @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // Comes from the public top-level delegate, so any other code that uses
    // Context.userProfileDataStore reads and writes this same file.
    private val dataStore: DataStore<Preferences> = context.userProfileDataStore

    // Emits again after every committed edit to the file, including edits that only change the
    // version check time; missing keys fall back to fixed defaults, such as 0 coins and level 0.
    val userProfile: Flow<UserProfile> = dataStore.data.map { preferences ->
        UserProfile(
            userId = preferences[KEY_USER_ID] ?: "",
            nickname = preferences[KEY_NICKNAME] ?: "用户",
            avatar = preferences[KEY_AVATAR] ?: "",
            signature = preferences[KEY_SIGNATURE] ?: "",
            birthday = preferences[KEY_BIRTHDAY] ?: "",
            gender = preferences[KEY_GENDER] ?: "保密",
            vCoin = preferences[KEY_V_COIN] ?: 0f,
            limitedVCoin = preferences[KEY_LIMITED_V_COIN] ?: 0f,
            limitedVCoinExpiry = preferences[KEY_LIMITED_V_COIN_EXPIRY] ?: 0L,
            level = preferences[KEY_LEVEL] ?: 0,
            experience = preferences[KEY_EXPERIENCE] ?: 0,
            membershipLevel = preferences[KEY_MEMBERSHIP_LEVEL] ?: 0,
            vipLevel = preferences[KEY_VIP_LEVEL] ?: 0
        )
    }

    /**
     * Stores the V-coin balance reported by the server, replacing the local one.
     */
    suspend fun updateVCoin(amount: Float) {
        dataStore.edit { preferences ->
            preferences[KEY_V_COIN] = amount
        }
    }

    /**
     * Stores the limited V-coin balance and its expiry (ms) reported by the server.
     */
    suspend fun updateLimitedVCoin(amount: Float, expiry: Long) {
        // Both values are written in one transaction, so observers never see a new amount paired
        // with an old expiry.
        dataStore.edit { preferences ->
            preferences[KEY_LIMITED_V_COIN] = amount
            preferences[KEY_LIMITED_V_COIN_EXPIRY] = expiry
        }
    }

    // The string names are the keys stored on disk; renaming one makes existing saved values
    // unreachable.
    companion object {
        private val KEY_USER_ID = stringPreferencesKey("user_id")
        private val KEY_NICKNAME = stringPreferencesKey("nickname")
        private val KEY_AVATAR = stringPreferencesKey("avatar")
        private val KEY_SIGNATURE = stringPreferencesKey("signature")
        private val KEY_BIRTHDAY = stringPreferencesKey("birthday")
        private val KEY_GENDER = stringPreferencesKey("gender")
        private val KEY_V_COIN = floatPreferencesKey("v_coin")
        private val KEY_LIMITED_V_COIN = floatPreferencesKey("limited_v_coin")
        private val KEY_LIMITED_V_COIN_EXPIRY = androidx.datastore.preferences.core.longPreferencesKey("limited_v_coin_expiry")
        private val KEY_LEVEL = androidx.datastore.preferences.core.intPreferencesKey("level")
        private val KEY_EXPERIENCE = androidx.datastore.preferences.core.intPreferencesKey("experience")
        private val KEY_MEMBERSHIP_LEVEL = androidx.datastore.preferences.core.intPreferencesKey("membership_level")
        private val KEY_VIP_LEVEL = androidx.datastore.preferences.core.intPreferencesKey("vip_level")
        /**
         * Not part of UserProfile, and clearUserProfile leaves it in place.
         */
        private val KEY_LAST_VERSION_CHECK_TIME = androidx.datastore.preferences.core.longPreferencesKey("last_version_check_time")
    }

    // Emits 0 until a time has been stored.
    val lastVersionCheckTime: Flow<Long> = dataStore.data.map { preferences ->
        preferences[KEY_LAST_VERSION_CHECK_TIME] ?: 0L
    }

    suspend fun updateNickname(nickname: String) {
        dataStore.edit { preferences ->
            preferences[KEY_NICKNAME] = nickname
        }
    }

    suspend fun updateAvatar(avatar: String) {
        dataStore.edit { preferences ->
            preferences[KEY_AVATAR] = avatar
        }
    }

    suspend fun updateSignature(signature: String) {
        dataStore.edit { preferences ->
            preferences[KEY_SIGNATURE] = signature
        }
    }

    suspend fun updateBirthday(birthday: String) {
        dataStore.edit { preferences ->
            preferences[KEY_BIRTHDAY] = birthday
        }
    }

    suspend fun updateGender(gender: String) {
        dataStore.edit { preferences ->
            preferences[KEY_GENDER] = gender
        }
    }

    // The current balance is read and rewritten inside the same edit, so concurrent adds do not
    // overwrite each other; the Int is widened to Float, for example 10.5 + 3 = 13.5.
    suspend fun addVCoin(amount: Int) {
        dataStore.edit { preferences ->
            val current = preferences[KEY_V_COIN] ?: 0f
            preferences[KEY_V_COIN] = current + amount
        }
    }

    suspend fun addVCoin(amount: Float) {
        dataStore.edit { preferences ->
            val current = preferences[KEY_V_COIN] ?: 0f
            preferences[KEY_V_COIN] = current + amount
        }
    }

    suspend fun addLimitedVCoin(amount: Int) {
        dataStore.edit { preferences ->
            val current = preferences[KEY_LIMITED_V_COIN] ?: 0f
            preferences[KEY_LIMITED_V_COIN] = current + amount
            // The expiry is reset for the whole limited balance on each add, to now plus 30 days
            // (2,592,000,000 ms), so older limited coins also get the later deadline.
            preferences[KEY_LIMITED_V_COIN_EXPIRY] = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
        }
    }

    suspend fun addLimitedVCoin(amount: Float) {
        dataStore.edit { preferences ->
            val current = preferences[KEY_LIMITED_V_COIN] ?: 0f
            preferences[KEY_LIMITED_V_COIN] = current + amount
            preferences[KEY_LIMITED_V_COIN_EXPIRY] = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
        }
    }

    suspend fun checkAndClearExpiredLimitedVCoin() {
        dataStore.edit { preferences ->
            val expiry = preferences[KEY_LIMITED_V_COIN_EXPIRY] ?: 0L
            // The comparison is strict, so the balance survives at exactly the expiry instant;
            // with no stored expiry the fallback of 0 makes any current time count as expired.
            if (System.currentTimeMillis() > expiry) {
                preferences[KEY_LIMITED_V_COIN] = 0f
                preferences[KEY_LIMITED_V_COIN_EXPIRY] = 0L
            }
        }
    }

    suspend fun spendVCoin(amount: Int): Boolean {
        // Set inside the transaction and read only after edit returns, which happens once the new
        // balance is committed.
        var success = false
        dataStore.edit { preferences ->
            val current = preferences[KEY_V_COIN] ?: 0f
            // With a balance of 5 and an amount of 8, nothing changes and false is returned; with
            // 8 and 5, the new balance is 3 and true is returned.
            if (current >= amount) {
                preferences[KEY_V_COIN] = current - amount
                success = true
            }
        }
        return success
    }

    suspend fun spendVCoin(amount: Float): Boolean {
        var success = false
        dataStore.edit { preferences ->
            val current = preferences[KEY_V_COIN] ?: 0f
            if (current >= amount) {
                preferences[KEY_V_COIN] = current - amount
                success = true
            }
        }
        return success
    }

    // Only the five editable text fields are written; userId, coin balances and levels keep their
    // stored values.
    suspend fun updateProfile(profile: UserProfile) {
        dataStore.edit { preferences ->
            preferences[KEY_NICKNAME] = profile.nickname
            preferences[KEY_AVATAR] = profile.avatar
            preferences[KEY_SIGNATURE] = profile.signature
            preferences[KEY_BIRTHDAY] = profile.birthday
            preferences[KEY_GENDER] = profile.gender
        }
    }

    // Both level keys get the same value, so userProfile reports matching vipLevel and
    // membershipLevel afterwards.
    suspend fun updateVipLevel(vipLevel: Int) {
        dataStore.edit { preferences ->
            preferences[KEY_VIP_LEVEL] = vipLevel
            preferences[KEY_MEMBERSHIP_LEVEL] = vipLevel
        }
    }

    // After this, userProfile emits the default profile; the last version check time is kept.
    suspend fun clearUserProfile() {
        dataStore.edit { preferences ->
            preferences.remove(KEY_USER_ID)
            preferences.remove(KEY_NICKNAME)
            preferences.remove(KEY_AVATAR)
            preferences.remove(KEY_SIGNATURE)
            preferences.remove(KEY_BIRTHDAY)
            preferences.remove(KEY_GENDER)
            preferences.remove(KEY_V_COIN)
            preferences.remove(KEY_LIMITED_V_COIN)
            preferences.remove(KEY_LIMITED_V_COIN_EXPIRY)
            preferences.remove(KEY_LEVEL)
            preferences.remove(KEY_EXPERIENCE)
            preferences.remove(KEY_MEMBERSHIP_LEVEL)
            preferences.remove(KEY_VIP_LEVEL)
        }
    }

    suspend fun getLastVersionCheckTimeSync(): Long {
        var value = 0L
        // DataStore's data flow never completes, so only the current snapshot is read
        val preferences = dataStore.data.first()
        value = preferences[KEY_LAST_VERSION_CHECK_TIME] ?: 0L
        return value
    }

    // Overwrites the stored time; lastVersionCheckTime observers then receive the new value.
    suspend fun setLastVersionCheckTime(time: Long) {
        dataStore.edit { preferences ->
            preferences[KEY_LAST_VERSION_CHECK_TIME] = time
        }
    }
}
