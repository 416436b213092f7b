/*
 * Plays an audio URL through a new MediaPlayer stored in the service's currentMediaPlayer,
 * releasing any earlier player first. Setup happens right away, but playback starts only in the
 * prepared callback once prepareAsync finishes. The completion, error and exception paths all
 * release the new player, clear isPlayingVoice, and call onDollStopSpeaking and
 * notifyTouchResponseCompleteIfNeeded.
 */
package com.galderen.ai.service.floating

import android.util.Log

/**
 * 使用 MediaPlayer 播放音频
 * MediaPlayer 通过 prepareAsync() 异步准备音频，准备完成后开始播放
 * 这样可以避免阻塞主线程
 */
internal suspend fun FloatingWindowService.playAudioLocally(audioUrl: String) {
    // Declared outside the try so the catch can release a player that was created before setup
    // failed.
    var createdPlayer: android.media.MediaPlayer? = null
    try {
        Log.d("FloatingWindow", "[LIP_SYNC] 使用 MediaPlayer 播放音频: $audioUrl")
        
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
        
        // 设置准备完成监听器 - 在准备完成后开始播放，避免在准备期间调用 start()
        mediaPlayer.setOnPreparedListener { mp ->
            Log.d("FloatingWindow", "[LIP_SYNC] MediaPlayer 准备完成，开始播放")
            mp.start()
        }
        
        // 设置播放完成监听器
        mediaPlayer.setOnCompletionListener { mp ->
            Log.d("FloatingWindow", "[LIP_SYNC] MediaPlayer 播放完成")
            mp.release()
            // Identity check: a later call may already have put a newer player here, and that one
            // must not be cleared.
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
            mp.release()
            if (currentMediaPlayer === mp) {
                currentMediaPlayer = null
            }
            isPlayingVoice = false
            onDollStopSpeaking()
            notifyTouchResponseCompleteIfNeeded()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        
        // 开始准备（异步，不会阻塞）
        mediaPlayer.prepareAsync()
        // Stored only after setup succeeds; if setup throws, the catch releases the new player
        // instead.
        currentMediaPlayer = mediaPlayer
        
    } catch (e: Exception) {
        Log.e("FloatingWindow", "[LIP_SYNC] MediaPlayer 播放音频失败", e)
        createdPlayer?.release()
        isPlayingVoice = false
        onDollStopSpeaking()
        notifyTouchResponseCompleteIfNeeded()
    }
}
