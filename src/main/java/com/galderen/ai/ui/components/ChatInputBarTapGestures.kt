/*
 * Runs inside a pointer input block and hands every press found by detectTapGestures to the
 * press-to-talk handler, which keeps going until the coroutine is cancelled.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// 按住说话的手势检测入口。
private suspend fun PointerInputScope.detectVoicePress(
    onVoicePressStart: () -> Unit,
    onVoicePressEnd: () -> Unit
) {
    detectTapGestures(
        onPress = { awaitVoicePress(onVoicePressStart, onVoicePressEnd) }
    )
}
