/*
 * Follows the same MediaPlayer flow as playAudioLocally and adds Unity lip sync. When preparation
 * finishes, it sends StartLipSync with the clip duration to the LipSyncAudioReceiver object and
 * then starts playback. On completion or error, it sends StopLipSync before releasing the player
 * and resetting the speaking state. The catch path resets the same state but sends no Unity
 * message.
 */
package com.galderen.ai.service.floating

import android.util.Log

import com.unity3d.player.UnityPlayer

/**
 * 使用 MediaPlayer 播放音频，并与 Unity 口型同步
 * 准备完成时通知 Unity 的 LipSyncAudioReceiver 开始口型同步，播放结束或出错时停止
 */
internal suspend fun FloatingWindowService.playAudioLocallyWithLipSync(audioUrl: String) {
    // Held outside the try so a player created before an exception can still be released in the
    // catch.
    var createdPlayer: android.media.MediaPlayer? = null
    try {
        Log.d("FloatingWindow", "[LIP_SYNC] 使用 MediaPlayer 播放音频 (带口型同步): $audioUrl")
        
        // 释放旧的播放器
        currentMediaPlayer?.release()
        
        // 创建新的播放器
        val mediaPlayer = android.media.MediaPlayer().also { createdPlayer = it }
        mediaPlayer.setDataSource(audioUrl)
        mediaPlayer.setAudioAttributes(
            android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        
        // 设置准备完成监听器 - 在准备完成后开始播放，并启动口型同步
        mediaPlayer.setOnPreparedListener { mp ->
            Log.d("FloatingWindow", "[LIP_SYNC] MediaPlayer 准备完成，开始播放和口型同步")
            
            // 通知 Unity 启动口型同步，并传入音频时长
            UnityPlayer.UnitySendMessage(
                "LipSyncAudioReceiver",
                "StartLipSync",
                mp.duration.toString()
            )
            
            // The duration is in milliseconds and is sent as a string, e.g. a 3.2 s clip sends
            // "3200", because UnitySendMessage takes only string arguments.
            mp.start()
        }
        
        // 设置播放完成监听器
        mediaPlayer.setOnCompletionListener { mp ->
            Log.d("FloatingWindow", "[LIP_SYNC] MediaPlayer 播放完成，停止口型同步")
            
            // 通知 Unity 停止口型同步
            UnityPlayer.UnitySendMessage(
                "LipSyncAudioReceiver",
                "StopLipSync",
                ""
            )
            
            mp.release()
            // Cleared only if no later call has already replaced the current player.
            if (currentMediaPlayer === mp) {
                currentMediaPlayer = null
            }
            isPlayingVoice = false
            onDollStopSpeaking()
            notifyTouchResponseCompleteIfNeeded()
        }
        
        // 设置错误监听器
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            Log.e("FloatingWindow", "[LIP_SYNC] MediaPlayer 错误: what=$what, extra=$extra")
            
            // 出错时也通知 Unity 停止口型同步
            UnityPlayer.UnitySendMessage(
                "LipSyncAudioReceiver",
                "StopLipSync",
                ""
            )
            
            mp.release()
            if (currentMediaPlayer === mp) {
                currentMediaPlayer = null
            }
            isPlayingVoice = false
            onDollStopSpeaking()
            notifyTouchResponseCompleteIfNeeded()
            // Returning true marks the error as handled, so the completion listener does not also
            // send StopLipSync.
            true
        }
        
        // 开始准备（异步，不会阻塞）
        mediaPlayer.prepareAsync()
        // Set only after prepareAsync returns without throwing.
        currentMediaPlayer = mediaPlayer
        
    } catch (e: Exception) {
        Log.e("FloatingWindow", "[LIP_SYNC] MediaPlayer 播放音频失败", e)
        // Releases the player created before the failure, if any.
        createdPlayer?.release()
        isPlayingVoice = false
        onDollStopSpeaking()
        notifyTouchResponseCompleteIfNeeded()
    }
}
