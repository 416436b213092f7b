/*
 * Stops and releases the service's recorder, then either hands the file on for processing or
 * deletes it.
 */
package com.galderen.ai.service.floating

import android.util.Log
import java.io.File
import kotlinx.coroutines.delay

internal suspend fun stopVoiceRecording(
    service: FloatingWindowService,
    processVoiceInput: Boolean,
    recordedFile: File?,
) {
    try {
        val elapsed = System.currentTimeMillis() - service.recordingStartTime
        // A recording 200 ms old waits 300 ms more, so at least 500 ms is captured before stop().
        if (elapsed in 1..499) delay(500 - elapsed)
        service.mediaRecorder?.stop()
    } catch (e: Exception) {
        Log.e("FloatingWindow", "Failed to stop voice recording", e)
    } finally {
        // Runs even when stop() throws.
        service.mediaRecorder?.release()
        service.mediaRecorder = null
    }

    if (processVoiceInput) {
        service.processRecordedAudio(recordedFile)
    } else {
        recordedFile?.takeIf { it.exists() }?.delete()
    }
}
