/*
 * Saves "text_voice" to settings first, then mirrors it in currentMessageMode.
 */
package com.galderen.ai.unity

/**
 * 设置消息模式：语音加文字
 */
internal suspend fun UnityOverlayActivity.setTextVoiceMessageMode() {
    floatingWindowSettings.setMessageMode("text_voice")
    currentMessageMode = "text_voice"
}
