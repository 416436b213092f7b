/*
 * Turns a message into speech for the floating doll. It marks playback as started, requires a
 * stored auth token, and asks the TTS repository for an audio URL. That URL goes to Unity when the
 * large overlay is showing and to local playback otherwise. Every failure path posts
 * onDollStopSpeaking and clears isPlayingVoice; on success neither is reset here.
 */
package com.galderen.ai.service.floating

import android.util.Log
import android.widget.Toast

/**
 * 播放消息语音
 */
internal suspend fun FloatingWindowService.playMessageVoice(voiceId: String?, message: String) {
    try {
        // 开始说话
        isPlayingVoice = true
        handler.post {
            onDollStartSpeaking()
        }
        
        // 检查用户登录状态
        val authToken = userPreferences?.getAuthToken()
        // A null userPreferences gives a null token, so it counts as logged out. The
        // start-speaking post already queued is then followed by a stop post.
        if (authToken.isNullOrBlank()) {
            Log.e("FloatingWindow", "Cannot play voice: user not logged in")
            handler.post {
                Toast.makeText(this, "请先登录后再播放语音", Toast.LENGTH_SHORT).show()
                onDollStopSpeaking()
            }
            isPlayingVoice = false
            return
        }

        // An explicit voiceId wins; the current doll's voice is looked up only when it is null.
        val voiceIdToUse = voiceId ?: getCurrentDollVoiceId()
        Log.d("FloatingWindow", "[TTS] Using voice ID: $voiceIdToUse")

        // A null ttsRepository yields a null result, which falls into the failure branch below.
        val result = ttsRepository?.generateTts(message, voiceIdToUse)
        if (result != null && result.isSuccess) {
            val audioUrl = result.getOrNull()?.audioUrl
            if (!audioUrl.isNullOrBlank()) {
                Log.d("FloatingWindow", "[LIP_SYNC] 获取到音频URL: $audioUrl, isOverlayShowing=${isOverlayShowing}")
                if (isOverlayShowing) {
                    Log.d("FloatingWindow", "[LIP_SYNC] 大悬浮窗显示中，发送音频URL到 Unity 播放")
                    sendAudioUrlToUnity(audioUrl)
                } else {
                    Log.d("FloatingWindow", "[LIP_SYNC] 大悬浮窗未显示，使用 MediaPlayer 播放")
                    playAudioLocally(audioUrl)
                }
            } else {
                Log.e("FloatingWindow", "TTS returned empty audio URL")
                handler.post {
                    onDollStopSpeaking()
                }
                isPlayingVoice = false
            }
        } else {
            Log.e("FloatingWindow", "Failed to generate TTS: ${result?.exceptionOrNull()?.message}")
            handler.post {
                onDollStopSpeaking()
            }
            isPlayingVoice = false
        }
    } catch (e: Exception) {
        Log.e("FloatingWindow", "playMessageVoice failed", e)
        handler.post {
            onDollStopSpeaking()
        }
        isPlayingVoice = false
    }
}
