/*
 * Sends a recorded audio file for speech-to-text; the result is null when no repository is set.
 */
package com.galderen.ai.service.floating

import java.io.File

/**
 * 转录录制的音频
 */
internal suspend fun FloatingWindowService.transcribeRecordedAudio(audioFile: File): String? {
    return ttsRepository?.speechToText(audioFile)
}
