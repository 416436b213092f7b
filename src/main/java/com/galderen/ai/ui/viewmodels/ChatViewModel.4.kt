package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.AppDatabase
import com.galderen.ai.data.remote.LLMService
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.ui.components.ErrorMessageMapper
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ChatViewModel(
    context: Context,
    private val dollId: String,
    private val llmService: LLMService
) : androidx.lifecycle.ViewModel() {
    /**
     * The application context keeps this ViewModel from holding an Activity beyond its lifetime.
     */
    private val context: Context = context.applicationContext  // Use applicationContext
    private var mediaRecorder: MediaRecorder? = null
    private var recordingStartTime = 0L
    private var audioFile: File? = null
    // 录音状态标志
    private val _isRecording = MutableStateFlow(false)
    private val db = AppDatabase.getDatabase(context)
    val messageRepository = MessageRepository(db.messageDao(), this.context)
    private val dollRepository = DollRepository(db.dollDao(), db.messageDao(), db.memoryDao(), db.scheduledReplyDao())

    // 用于在修改角色数据后触发 Flow 更新
    private val _refreshTrigger = kotlinx.coroutines.flow.MutableStateFlow(0)

    // 正在加载 TTS 的消息 ID
    private val _isTtsLoading = kotlinx.coroutines.flow.MutableStateFlow<String?>(null) // null 表示未加载

    // DnD chat handler for dice/combat integration
    val dndChatHandler = DndChatHandler(context, dollId, llmService, viewModelScope)

    private var queueJob: kotlinx.coroutines.Job? = null  // 队列处理任务
    private var storyProactiveJob: kotlinx.coroutines.Job? = null  // AI 主动反应任务

    private var mediaPlayer: MediaPlayer? = null  // 用于音频文件播放
    private var audioTrack: android.media.AudioTrack? = null  // 用于流式播放音频

    /**
     * 刷新 Doll 数据
     * 通过触发 Flow 重新发射来让 UI 自动更新
     */
    fun refreshDollData() {
        viewModelScope.launch {
            try {
                // 从数据库重新获取并触发 Flow 更新
                this@ChatViewModel.dollRepository.getDollById(this@ChatViewModel.dollId).first()
                // Incrementing always yields a new value, so the StateFlow emits again even though
                // the doll data may be unchanged.
                this@ChatViewModel._refreshTrigger.value += 1 // 触发 Flow 重新发射
                
                // 稍后再次获取
                delay(100)
                this@ChatViewModel.dollRepository.getDollById(this@ChatViewModel.dollId).first()
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Error refreshing doll data", e)
            }
        }
    }
    
    /**
     * 判断是否为新创建的角色（无历史消息）
     */
    private suspend fun isNewDoll(): Boolean {
        return this.messageRepository.getMessageCountByDollId(this.dollId) == 0
    }

    override fun onCleared() {
        // 取消所有协程
        queueJob?.cancel()
        storyProactiveJob?.cancel()
        // 清理 MediaRecorder 资源
        releaseRecorder()
        // This also clears the TTS loading marker.
        stopVoicePlayback()
        // Cancel startup phase if in progress
        if (dndChatHandler.activeDollId.value == dollId && dndChatHandler.creationStep.value != null) {
            dndChatHandler.cancelStartupPhase()
        }
        super.onCleared()
    }
    /** 静默存档 */
    fun autoCombatSave(){
        viewModelScope.launch {
            try{dndChatHandler.quickSave()}catch(e:Exception){android.util.Log.w("ChatViewModel","Combat auto-save failed",e)}
        }
    }

    /**
     * 停止语音播放并清理资源
     */
    private fun stopVoicePlayback() {
        // 停止 AudioTrack
        audioTrack?.let { track ->
            try {
                track.stop()
                track.release()
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Error stopping AudioTrack", e)
            }
            // Cleared even when stop() or release() threw, so a later call never reuses the track.
            audioTrack = null
        }

        // 停止 MediaPlayer
        mediaPlayer?.let { player ->
            try {
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Error releasing MediaPlayer", e)
            }
            mediaPlayer = null
        }
        // 清除 TTS loading 状态
        _isTtsLoading.value = null
    }
    private fun releaseRecorder() {
        // stop() throws if recording never started or already stopped; that is ignored so
        // release() still runs.
        try { mediaRecorder?.stop() } catch (_: Exception) {}
        mediaRecorder?.release()
        mediaRecorder = null
    }

    fun startRecording(cacheDir: java.io.File) {
        viewModelScope.launch {
            try {
                // A fixed file name means each recording overwrites the previous one in the cache
                // directory.
                audioFile = java.io.File(cacheDir, "recording.m4a")
                // The Context constructor exists only from API 31 (S); older releases need the
                // deprecated no-argument one.
                val recorder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    android.media.MediaRecorder(context)
                } else {
                    @Suppress("DEPRECATION")
                    android.media.MediaRecorder()
                }
                // MediaRecorder requires this order: source, then format, then encoder and output
                // file, then prepare() before start().
                mediaRecorder = recorder.apply {
                    setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                    setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(audioFile?.absolutePath)
                    prepare()
                    start()
                }
                // Set only after start() succeeds; stopRecording measures the 500 ms minimum from
                // here.
                recordingStartTime = System.currentTimeMillis()
                _isRecording.value = true
                showToast("正在录音...")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Failed to start recording", e)
                showToast(ErrorMessageMapper.getFriendlyMessage(e.message))
                _isRecording.value = false
            }
        }
    }

    fun stopRecording() {
        viewModelScope.launch {
            try {
                // 确保至少录音 500ms 遨免过短录音
                val elapsedTime = System.currentTimeMillis() - recordingStartTime
                if (elapsedTime < 500) {
                    // Pads very short recordings up to 500 ms before stopping, since
                    // MediaRecorder.stop() throws when no audio was captured. For example,
                    // releasing after 200 ms waits another 300 ms.
                    kotlinx.coroutines.delay(500 - elapsedTime)
                }

                // 停止录音
                mediaRecorder?.stop()
            } catch (e: Exception) {
                // MediaRecorder.stop() 可能抛出异常（如录音时间过短），记录后继续处理
                Log.e("ChatViewModel", "Error stopping MediaRecorder", e)
            } finally {
                // 确保资源被释放，重置状态并处理结果
                mediaRecorder?.release()
                mediaRecorder = null
                _isRecording.value = false
                // Runs from finally, so voice input is processed even when stop() threw.
                processVoiceInput()
            }
        }
    }

}
