/*
 * Keeps app settings and login and token state in one Preferences DataStore, and also measures and
 * clears the app cache directory. The settings and authSession flows both map each snapshot of the
 * same store into a model object and fill absent keys with defaults. Each writer is a suspend
 * function running a single edit transaction, so multi-key saves such as login plus token are
 * stored together. One-shot getters read the current snapshot with first(). The cache helpers walk
 * context.cacheDir recursively on the caller's thread, apart from the DataStore.
 */
package com.galderen.ai.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.galderen.ai.data.model.AuthSession
import com.galderen.ai.data.model.CacheLocationOption
import com.galderen.ai.data.model.DarkModeOption
import com.galderen.ai.data.model.FontSizeOption
import com.galderen.ai.data.model.UserSettings
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate yields one DataStore per process for this file name, and every
 * UserPreferences instance shares it. DataStore does not allow two active instances on the same
 * file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

@Singleton
class UserPreferences @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val dataStore: DataStore<Preferences> = context.dataStore

    // The name strings are what is written to disk, so renaming a key loses values saved under the
    // old name. The token expiry is kept as a plain string, exactly as the caller passes it.
    companion object {
        private val KEY_DARK_MODE = booleanPreferencesKey("dark_mode")
        private val KEY_FLOATING_PET = booleanPreferencesKey("floating_pet")
        private val KEY_CURRENT_DOLL = stringPreferencesKey("current_doll")
        private val KEY_CHAT_MODEL = stringPreferencesKey("chat_model")
        // 登录记住密码相关
        private val KEY_IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        private val KEY_LOGIN_USERNAME = stringPreferencesKey("login_username")
        private val KEY_LOGIN_PASSWORD = stringPreferencesKey("login_password")
        private val KEY_REMEMBER_ME = booleanPreferencesKey("remember_me")
        private val KEY_USER_ID = intPreferencesKey("user_id")
        private val KEY_AUTH_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_AUTH_TOKEN_EXPIRES = stringPreferencesKey("auth_token_expires")
        // 外观设置
        private val KEY_DARK_MODE_OPTION = stringPreferencesKey("dark_mode_option")
        private val KEY_FONT_SIZE = stringPreferencesKey("font_size")
        // 存储设置
        private val KEY_CACHE_LOCATION = stringPreferencesKey("cache_location")
    }

    // Enum options are stored by name and read back with valueOf. A stored string that is not a
    // current constant name makes valueOf throw IllegalArgumentException inside the flow. Absent
    // keys fall back to defaults: SYSTEM, MEDIUM, INTERNAL and "qwen-plus".
    val settings: Flow<UserSettings> = dataStore.data.map { prefs ->
        UserSettings(
            isDarkMode = prefs[KEY_DARK_MODE] ?: false,
            isFloatingPetEnabled = prefs[KEY_FLOATING_PET] ?: false,
            currentDollId = prefs[KEY_CURRENT_DOLL],
            chatModel = prefs[KEY_CHAT_MODEL] ?: "qwen-plus",
            darkModeOption = DarkModeOption.valueOf(prefs[KEY_DARK_MODE_OPTION] ?: DarkModeOption.SYSTEM.name),
            fontSizeOption = FontSizeOption.valueOf(prefs[KEY_FONT_SIZE] ?: FontSizeOption.MEDIUM.name),
            cacheLocation = CacheLocationOption.valueOf(prefs[KEY_CACHE_LOCATION] ?: CacheLocationOption.INTERNAL.name)
        )
    }

    // 登录状态
    val authSession: Flow<AuthSession> = dataStore.data.map { prefs ->
        AuthSession(
            isLoggedIn = prefs[KEY_IS_LOGGED_IN] ?: false,
            username = prefs[KEY_LOGIN_USERNAME] ?: "",
            password = prefs[KEY_LOGIN_PASSWORD] ?: "",
            rememberMe = prefs[KEY_REMEMBER_ME] ?: false,
            userId = prefs[KEY_USER_ID] ?: -1
        )
    }

    suspend fun updateDarkMode(enabled: Boolean) {
        dataStore.edit { it[KEY_DARK_MODE] = enabled }
    }

    suspend fun updateFloatingPet(enabled: Boolean) {
        dataStore.edit { it[KEY_FLOATING_PET] = enabled }
    }

    suspend fun updateCurrentDoll(dollId: String?) {
        dataStore.edit {
            // A null id removes the key instead of storing a value, so settings reports
            // currentDollId as null.
            if (dollId != null) it[KEY_CURRENT_DOLL] = dollId
            else it.remove(KEY_CURRENT_DOLL)
        }
    }

    suspend fun updateChatModel(model: String) {
        dataStore.edit { it[KEY_CHAT_MODEL] = model }
    }

    // 外观设置
    suspend fun updateDarkModeOption(option: DarkModeOption) {
        dataStore.edit { it[KEY_DARK_MODE_OPTION] = option.name }
    }

    suspend fun updateFontSize(size: FontSizeOption) {
        dataStore.edit { it[KEY_FONT_SIZE] = size.name }
    }

    // 存储设置
    suspend fun updateCacheLocation(location: CacheLocationOption) {
        dataStore.edit { it[KEY_CACHE_LOCATION] = location.name }
    }

    // 获取缓存大小
    fun getCacheSize(): Long {
        // This is not a suspend function, so the recursive file walk blocks whichever thread calls
        // it.
        val cacheDir = context.cacheDir
        return calculateDirSize(cacheDir)
    }

    // 清除缓存
    suspend fun clearCache(): Long {
        val cacheDir = context.cacheDir
        // The size is measured before deletion, so the result reports the bytes found, even for
        // files that later fail to delete.
        val size = calculateDirSize(cacheDir)
        // Only the contents are removed; cacheDir itself is left in place.
        deleteDirContents(cacheDir)
        return size
    }

    // Adds up file lengths recursively, so directories count only through their contents.
    // listFiles returns null for a path it cannot list, which counts as 0. Example: a 100-byte
    // file plus a subfolder holding a 50-byte file gives 150.
    private fun calculateDirSize(dir: File): Long {
        var size = 0L
        dir.listFiles()?.forEach { file ->
            size += if (file.isDirectory) calculateDirSize(file) else file.length()
        }
        return size
    }

    // Each child directory is emptied before its own delete, because File.delete does not remove a
    // non-empty directory. The return value of delete is not checked.
    private fun deleteDirContents(dir: File) {
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) deleteDirContents(file)
            file.delete()
        }
    }

    // 保存登录信息
    suspend fun saveLoginInfo(username: String, password: String, loggedIn: Boolean, rememberMe: Boolean, userId: Int = -1) {
        dataStore.edit {
            it[KEY_LOGIN_USERNAME] = username
            it[KEY_LOGIN_PASSWORD] = password
            it[KEY_IS_LOGGED_IN] = loggedIn
            it[KEY_REMEMBER_ME] = rememberMe
            // -1 is the same value authSession uses when no id is stored. Passing -1 leaves any
            // saved id untouched instead of overwriting it.
            if (userId != -1) it[KEY_USER_ID] = userId
        }
    }

    // 保存用户ID
    suspend fun saveUserId(userId: Int) {
        dataStore.edit { it[KEY_USER_ID] = userId }
    }

    // 更新登录状态
    suspend fun setLoggedIn(loggedIn: Boolean) {
        dataStore.edit { it[KEY_IS_LOGGED_IN] = loggedIn }
    }

    // 清除登录信息
    suspend fun clearLoginInfo() {
        // Afterwards authSession reads username "", password "" and userId -1. The token keys are
        // kept; clearAuthToken removes those.
        dataStore.edit {
            it.remove(KEY_LOGIN_USERNAME)
            it.remove(KEY_LOGIN_PASSWORD)
            it[KEY_IS_LOGGED_IN] = false
            it[KEY_REMEMBER_ME] = false
            it.remove(KEY_USER_ID)
        }
    }

    // first() returns the current stored value and completes, whereas the flows above keep
    // emitting on every change.
    suspend fun getUsername(): String? = dataStore.data.map { it[KEY_LOGIN_USERNAME] }.first()
    suspend fun getPassword(): String? = dataStore.data.map { it[KEY_LOGIN_PASSWORD] }.first()

    // 获取 Auth Token
    suspend fun getAuthToken(): String? = dataStore.data.map { it[KEY_AUTH_TOKEN] }.first()
    suspend fun getAuthTokenExpires(): String? = dataStore.data.map { it[KEY_AUTH_TOKEN_EXPIRES] }.first()

    // 保存 Auth Token
    suspend fun saveAuthToken(token: String, expires: String) {
        dataStore.edit {
            // The token and its expiry are written in one transaction, so a reader never sees one
            // updated without the other.
            it[KEY_AUTH_TOKEN] = token
            it[KEY_AUTH_TOKEN_EXPIRES] = expires
        }
    }

    // 保存登录信息及 Auth Token
    suspend fun saveLoginInfoWithToken(
        username: String,
        password: String,
        loggedIn: Boolean,
        rememberMe: Boolean,
        userId: Int = -1,
        token: String,
        tokenExpires: String
    ) {
        // Does the same as saveLoginInfo, including the -1 rule for userId, and also writes the
        // token in the same atomic edit. Observers therefore never see the new login without its
        // token.
        dataStore.edit {
            it[KEY_LOGIN_USERNAME] = username
            it[KEY_LOGIN_PASSWORD] = password
            it[KEY_IS_LOGGED_IN] = loggedIn
            it[KEY_REMEMBER_ME] = rememberMe
            if (userId != -1) it[KEY_USER_ID] = userId
            it[KEY_AUTH_TOKEN] = token
            it[KEY_AUTH_TOKEN_EXPIRES] = tokenExpires
        }
    }

    // 清除 Auth Token
    suspend fun clearAuthToken() {
        dataStore.edit {
            // Removes only the token keys; the login fields and the logged-in flag stay as they
            // are.
            it.remove(KEY_AUTH_TOKEN)
            it.remove(KEY_AUTH_TOKEN_EXPIRES)
        }
    }
}
