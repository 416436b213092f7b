/*
 * Saves "voice" to settings first, then mirrors it in currentMessageMode.
 */
package com.galderen.ai.unity

/**
 * 设置消息模式：语音
 */
internal suspend fun UnityOverlayActivity.setVoiceMessageMode() {
    floatingWindowSettings.setMessageMode("voice")
    currentMessageMode = "voice"
}
