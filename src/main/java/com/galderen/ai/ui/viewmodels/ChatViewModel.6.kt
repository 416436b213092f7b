package com.galderen.ai.ui.viewmodels

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.remote.api.InsufficientCreditsException
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.data.repository.TtsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ChatViewModel(
    private val ttsRepository: TtsRepository,
    private val userPreferences: UserPreferences,
    private val taskRepository: TaskRepository,
    private val dollId: String,
) : ViewModel() {
    
    private val _isTtsLoading: MutableStateFlow<String?> = MutableStateFlow(null)
    
    private var mediaPlayer: android.media.MediaPlayer? = null
    private var audioTrack: AudioTrack? = null
    
    private fun recordInteractDollAction() {
        viewModelScope.launch {
            // Errors are swallowed, so recording the action never affects the chat.
            try {
                val session = loadAuthSession() ?: return@launch
                // A userId of -1 is never sent to the task repository.
                if (session.userId != -1) {
                    taskRepository.recordAction(session.userId, ActionType.INTERACT_DOLL, mapOf("dollId" to dollId))
                }
            } catch (e: Exception) {
                // 忽略错误
            }
        }
    }
    
    fun playVoice(message: Message) {
        // A non-null value means one message is loading or playing, so further taps are ignored.
        // Every exit path sets it back to null.
        if (_isTtsLoading.value != null) {
            return  // 避免重复点击
        }
        
        viewModelScope.launch {
            _isTtsLoading.value = message.id
            try {
                val token = userPreferences.getAuthToken()
                if (token.isNullOrBlank()) {
                    showToast("请先登录后再播放语音")
                    _isTtsLoading.value = null
                    return@launch
                }
                
                val doll = getDoll().value
                // A fixed voice id is used when there is no doll or it has no voice.
                val voiceId = doll?.voice ?: "XB0fDUnXU5powFXDhCwa"
                
                val result = ttsRepository.generateTts(message.content, voiceId)
                if (result.isSuccess) {
                    val audioData = result.getOrNull()
                    val audioUrl = audioData?.audioUrl
                    if (audioUrl.isNullOrBlank()) {
                        showToast("语音数据为空")
                        _isTtsLoading.value = null
                        return@launch
                    }
                    
                    // On this path the loading state stays set until the MediaPlayer finishes or
                    // fails.
                    playAudioFromUrl(audioUrl)
                } else {
                    val error = result.exceptionOrNull()
                    android.util.Log.e("ChatViewModel", "TTS generation failed", error)
                    showToast("语音服务暂时不可用，请检查网络或联系管理员")
                    _isTtsLoading.value = null
                }
            } catch (e: com.galderen.ai.data.remote.api.InsufficientCreditsException) {
                // V币余额不足的特殊处理
                showToast("V币余额不足")
                _isTtsLoading.value = null
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "playVoice failed", e)
                showToast("语音播放失败")
                _isTtsLoading.value = null
            }
        }
    }
    
    /**
     * 播放PCM原始音频数据（24000Hz, 16bit, mono）
     */
    private suspend fun playPcmAudio(pcmData: ByteArray) {
        withContext(Dispatchers.IO) {
            val sampleRate = 24000
            val channelConfig = AudioFormat.CHANNEL_OUT_MONO
            val audioFormat = AudioFormat.ENCODING_PCM_16BIT
            
            val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            
            val track = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(audioFormat)
                    .setChannelMask(channelConfig)
                    .build(),
                minBufferSize,
                AudioTrack.MODE_STREAM,
                android.media.AudioManager.AUDIO_SESSION_ID_GENERATE
            )
            audioTrack = track
            
            try {
                track.play()
                
                var offset = 0
                // isActive is checked before each chunk, so cancellation takes effect between
                // writes.
                while (offset < pcmData.size && isActive) {
                    val remaining = pcmData.size - offset
                    // Writes go in chunks of at most minBufferSize bytes. At 24000 Hz, 16-bit
                    // mono, one second of audio is 24000 × 2 = 48000 bytes.
                    val bytesToWrite = minOf(minBufferSize, remaining)
                    track.write(pcmData, offset, bytesToWrite)
                    offset += bytesToWrite
                }
                
                // When the coroutine is cancelled, the loop exits early and stop() is skipped. The
                // finally block still releases the track and clears the loading state.
                if (isActive) {
                    track.stop()
                }
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "AudioTrack playback error", e)
            } finally {
                track.release()
                // 仅在未被新的播放替换时清空引用
                if (audioTrack == track) {
                    audioTrack = null
                }
                _isTtsLoading.value = null
            }
        }
    }
    
    /**
     * 播放音频URL
     */
    private fun playAudioFromUrl(audioUrl: String) {
        // 清理之前的播放器
        mediaPlayer?.let { oldPlayer ->
            try {
                if (oldPlayer.isPlaying) {
                    oldPlayer.stop()
                }
                oldPlayer.release()
            } catch (e: Exception) {
                android.util.Log.w("ChatViewModel", "释放旧MediaPlayer时出错: ${e.message}")
            }
        }
        // The field is nulled even if releasing the old player threw.
        mediaPlayer = null
        
        try {
            mediaPlayer = android.media.MediaPlayer().apply {
                setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                setDataSource(audioUrl)
                setOnPreparedListener { player ->
                    player.start()
                }
                setOnCompletionListener { player ->
                    _isTtsLoading.value = null
                }
                setOnErrorListener { player, what, extra ->
                    android.util.Log.e("ChatViewModel", "MediaPlayer错误: what=$what, extra=$extra")
                    _isTtsLoading.value = null
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    true
                }
                // This returns at once. Playback starts in the prepared listener, and the loading
                // state is cleared by the completion or error listener.
                prepareAsync() // 使用异步准备
            }
        } catch (e: Exception) {
            android.util.Log.e("ChatViewModel", "播放音频URL失败: ${e.message}", e)
            showToast("语音播放失败")
            _isTtsLoading.value = null
        }
    }

    enum class DocumentRequestType { WORD, EXCEL }

    /**
     * 从消息文本检测文档生成请求
     * - 检测关键词：Word、文档、报告等 / Excel、表格、Sheet等
     * - 返回请求类型，如果无请求则返回 null
     */
    private fun detectDocumentRequest(content: String): DocumentRequestType? {
        // Lowercasing lets "Word", "EXCEL" and "Sheet" match the keywords.
        val lowerContent = content.lowercase()
        val hasWord = lowerContent.contains("word") || lowerContent.contains("文档") || lowerContent.contains("报告")
        val hasExcel = lowerContent.contains("excel") || lowerContent.contains("表格") || lowerContent.contains("sheet") || lowerContent.contains("xlsx")
        // The match is by substring, so common characters like "给" count as intent anywhere in the
        // text.
        val hasGenerateIntent = lowerContent.contains("生成") || lowerContent.contains("写") || lowerContent.contains("创建") || lowerContent.contains("发") || lowerContent.contains("给") || lowerContent.contains("做")

        // Word is checked first, so text that matches both kinds returns WORD. For example,
        // "生成excel报告" gives WORD.
        return when {
            hasWord && hasGenerateIntent -> DocumentRequestType.WORD
            hasExcel && hasGenerateIntent -> DocumentRequestType.EXCEL
            else -> null
        }
    }
}
