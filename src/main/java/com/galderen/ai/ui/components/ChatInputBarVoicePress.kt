/*
 * Runs the start callback when a press begins and the end callback once it finishes.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.gestures.PressGestureScope

// 按下时开始语音，松开或取消后结束语音。
internal suspend fun PressGestureScope.awaitVoicePress(
    onVoicePressStart: () -> Unit,
    onVoicePressEnd: () -> Unit
) {
    onVoicePressStart()
    // The Boolean result is ignored, so the end callback runs whether the press was released or
    // canceled.
    tryAwaitRelease()
    onVoicePressEnd()
}
