/*
 * Runs the same text-to-speech flow as playMessageVoice, but calls the doll start and stop hooks
 * directly instead of posting them, runs TTS generation on the IO dispatcher, and has no login
 * check. Each failure path clears isPlayingVoice, calls onDollStopSpeaking and then calls
 * notifyTouchResponseCompleteIfNeeded.
 */
package com.galderen.ai.service.floating

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 播放AI消息对应的语音
 */
internal suspend fun FloatingWindowService.playVoiceForMessage(message: String, voiceId: String?) {
    try {
        isPlayingVoice = true
        onDollStartSpeaking()

        // A missing repository makes result null, which takes the failure branch. A null voiceId
        // falls back to the current doll's voice.
        val result = withContext(Dispatchers.IO) {
            ttsRepository?.generateTts(message, voiceId ?: getCurrentDollVoiceId())
        }
        
        if (result != null && result.isSuccess) {
            val audioUrl = result.getOrNull()?.audioUrl
            if (!audioUrl.isNullOrBlank()) {
                if (isOverlayShowing) {
                    Log.d("FloatingWindow", "[playVoiceForMessage] 大悬浮窗显示中，发送音频URL到Unity")
                    sendAudioUrlToUnity(audioUrl)
                } else {
                    Log.d("FloatingWindow", "[playVoiceForMessage] 大悬浮窗未显示，使用MediaPlayer播放")
                    playAudioLocally(audioUrl)
                }
            } else {
                Log.w("FloatingWindow", "TTS returned empty audio URL")
                isPlayingVoice = false
                onDollStopSpeaking()
                notifyTouchResponseCompleteIfNeeded()
            }
        } else {
            Log.w("FloatingWindow", "TTS generation failed: ${result?.exceptionOrNull()?.message}")
            isPlayingVoice = false
            onDollStopSpeaking()
            notifyTouchResponseCompleteIfNeeded()
        }
    } catch (e: Exception) {
        Log.e("FloatingWindow", "Failed to play voice", e)
        isPlayingVoice = false
        onDollStopSpeaking()
        notifyTouchResponseCompleteIfNeeded()
    }
}
