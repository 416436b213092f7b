/*
 * Downloads an MP3 to a timestamped cache file, decodes it to PCM with decodeMp3ToPcm, and then,
 * on the main dispatcher, sends PrepareLipSync to the Unity object LipSyncAudioReceiver before
 * passing the PCM to sendAudioToUnity. OkHttp's execute blocks the calling thread until the
 * download finishes. Any failure (an HTTP error, an empty or null decode, or another exception)
 * deletes the temp file and falls back to playAudioLocallyWithLipSync with the original URL on the
 * main dispatcher.
 */
package com.galderen.ai.service.floating

import android.util.Log
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

internal suspend fun FloatingWindowService.downloadAudioAndSendToUnity(audioUrl: String) {
    // The millisecond timestamp keeps calls made in different milliseconds from writing to the
    // same file.
    val tempFile = File(cacheDir, "temp_audio_${System.currentTimeMillis()}.mp3")
    try {
        Log.d("FloatingWindow", "[LIP_SYNC] 开始下载音频: $audioUrl")

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .url(audioUrl)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status is thrown so it reaches the local-playback fallback.
                throw IOException("下载音频失败: ${response.code}")
            }

            // A null body skips the copy, leaving the decode check to reject the file.
            response.body?.byteStream()?.use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        }

        Log.d("FloatingWindow", "[LIP_SYNC] 音频下载完成: ${tempFile.absolutePath}, 大小: ${tempFile.length()} bytes")

        val pcmData = decodeMp3ToPcm(tempFile)
        if (pcmData == null || pcmData.isEmpty()) {
            throw IOException("MP3 解码失败")
        }

        Log.d("FloatingWindow", "[LIP_SYNC] MP3 解码完成，PCM 数据大小: ${pcmData.size} bytes")

        withContext(Dispatchers.Main) {
            // PrepareLipSync goes out with an empty argument before any PCM data is sent.
            UnityPlayer.UnitySendMessage("LipSyncAudioReceiver", "PrepareLipSync", "")
            sendAudioToUnity(pcmData)
            Log.d("FloatingWindow", "[LIP_SYNC] PCM 音频数据已发送给 Unity")
        }

        tempFile.delete()

    } catch (e: Exception) {
        Log.e("FloatingWindow", "[LIP_SYNC] 下载或发送音频失败", e)
        tempFile.delete()
        withContext(Dispatchers.Main) {
            playAudioLocallyWithLipSync(audioUrl)
        }
    }
}
