/*
 * Stores the floating window's message mode in a Preferences DataStore and exposes it as a Flow
 * that falls back to text plus voice when no value is set. A lazily created singleton wraps access
 * to the store, and two helpers tell whether a mode string includes text or voice.
 */
package com.galderen.ai.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 悬浮窗设置的数据存储（顶层声明：进程内只有一个，clearInstance 之后的新对象也用它）
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "floating_window_settings")

/**
 * 悬浮窗设置仓库
 */
class FloatingWindowSettings private constructor(private val context: Context) {

    // getInstance already passes the application context, so this holds the same object and never
    // keeps an Activity alive.
    private val appContext = context.applicationContext

    companion object {
        /**
         * Volatile makes a write made under the lock visible to threads that read INSTANCE without
         * locking.
         */
        @Volatile
        private var INSTANCE: FloatingWindowSettings? = null

        val MESSAGE_MODE_KEY = stringPreferencesKey("message_mode")

        /** 消息模式：仅文字 */
        const val MODE_TEXT = "text"

        /** 消息模式：仅语音 */
        const val MODE_VOICE = "voice"

        /** 消息模式：文字+语音 */
        const val MODE_TEXT_VOICE = "text_voice"

        fun getInstance(context: Context): FloatingWindowSettings {
            // The fast path skips the lock once the instance exists.
            return INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both missed the first
                // check from creating two objects.
                INSTANCE ?: FloatingWindowSettings(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

        /**
         * 清除单例实例
         */
        fun clearInstance() {
            // A later getInstance builds a new object, but it reads and writes the same DataStore,
            // so stored settings survive.
            INSTANCE = null
        }
    }

    /**
     * 消息模式
     * "text", "voice", 或 "text_voice"，默认为 "text_voice"
     */
    val messageMode: Flow<String> = appContext.dataStore.data.map { preferences ->
        preferences[MESSAGE_MODE_KEY] ?: MODE_TEXT_VOICE // 默认值
    }

    /**
     * 设置消息模式
     * @param mode "text"、"voice" 或 "text_voice"
     */
    suspend fun setMessageMode(mode: String) {
        // edit applies an atomic read-modify-write. The mode is not validated, so any string is
        // stored and messageMode then emits it.
        appContext.dataStore.edit { preferences ->
            preferences[MESSAGE_MODE_KEY] = mode
        }
    }

    /**
     * 判断当前模式是否需要显示文字
     */
    fun isTextMode(mode: String): Boolean {
        // "text_voice" passes both this check and isVoiceMode, while an unknown string fails both.
        return mode == MODE_TEXT || mode == MODE_TEXT_VOICE
    }

    /**
     * 判断当前模式是否需要语音
     */
    fun isVoiceMode(mode: String): Boolean {
        return mode == MODE_VOICE || mode == MODE_TEXT_VOICE
    }
}
