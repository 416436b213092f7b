/*
 * Saves "text" to settings first, then mirrors it in currentMessageMode.
 */
package com.galderen.ai.unity

/**
 * 设置消息模式：文字
 */
internal suspend fun UnityOverlayActivity.setTextMessageMode() {
    floatingWindowSettings.setMessageMode("text")
    currentMessageMode = "text"
}
