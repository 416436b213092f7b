package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.remote.api.MemoryAction
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.data.repository.TtsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {


    internal lateinit var dollRepository: DollRepository
    private lateinit var ttsRepository: TtsRepository
    private lateinit var userPreferences: UserPreferences
    internal lateinit var taskRepository: TaskRepository
    internal lateinit var context: android.content.Context

    private lateinit var doll: StateFlow<Doll?>

    private var audioFile: java.io.File? = null

    private lateinit var _isProcessingVoice: MutableStateFlow<Boolean>

    private fun processVoiceInput() {
        // Returning before launch means the processing flag is never raised for a missing or empty
        // recording.
        val audioFile = this.audioFile ?: return
        if (!audioFile.exists() || audioFile.length() == 0L) {
            android.util.Log.e("ChatViewModel", "Audio file is empty or missing")
            return
        }

        viewModelScope.launch {
            _isProcessingVoice.value = true
            showToast("正在识别语音...")
            try {
                val session = loadAuthSession()
                val authToken = userPreferences.getAuthToken()

                if (authToken.isNullOrBlank()) {
                    showToast("Please log in before using voice input.")
                    return@launch
                }

                val sttText = ttsRepository.speechToText(audioFile)

                if (!sttText.isNullOrBlank()) {
                    // Actions are recorded only when recognition produced non-blank text, before
                    // the message is sent.
                    recordVoiceChatAction()
                    recordInteractDollAction() // 语音对话 = 与小人互动
                    sendMessage(sttText)
                } else {
                    showToast("未能识别语音内容")
                }
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "Speech to text failed", e)
                showToast("语音识别失败")
            } finally {
                // The finally block resets the flag on every path, including the early return for
                // a missing token.
                _isProcessingVoice.value = false
            }
        }
    }

    internal fun showToast(message: String) {
        val ctx = context
        // Toast must be shown on the main thread.
        viewModelScope.launch(Dispatchers.Main) {
            android.widget.Toast.makeText(ctx, message, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Merges an added personality, likes or dislikes memory into the doll and tells the user.
     */
    private fun handleMemoryActionSync(dollId: String, memoryAction: MemoryAction) {
        // Anything other than an "add" with non-blank content in one of the three categories is
        // ignored without a toast.
        if (memoryAction.action != "add") return
        val supportedCategories = setOf("personality", "likes", "dislikes")
        if (memoryAction.category !in supportedCategories) return
        if (memoryAction.content.isBlank()) return

        viewModelScope.launch {
            try {
                // If the doll no longer exists, nothing is written and no toast is shown.
                val currentDoll = dollRepository.getDollByIdSync(dollId) ?: return@launch

                val updatedDoll = when (memoryAction.category) {
                    "personality" -> currentDoll.copy(
                        personality = mergeFieldValue(currentDoll.personality, memoryAction.content)
                    )
                    "likes" -> currentDoll.copy(
                        likes = mergeFieldValue(currentDoll.likes, memoryAction.content)
                    )
                    "dislikes" -> currentDoll.copy(
                        dislikes = mergeFieldValue(currentDoll.dislikes, memoryAction.content)
                    )
                    else -> return@launch
                }
                // The toast below only follows a successful save. A failure is logged and the user
                // sees nothing.
                dollRepository.updateDoll(updatedDoll, clearImages = true)

                // 显示 Toast 通知用户
                val toastMessage = when (memoryAction.category) {
                    "personality" -> "${currentDoll.name}的性格发生了变化"
                    "likes" -> "${currentDoll.name}喜欢的东西发生了变化"
                    "dislikes" -> "${currentDoll.name}讨厌的东西发生了变化"
                    else -> return@launch
                }
                showToast(toastMessage)
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "handleMemoryActionSync failed: ${e.message}", e)
            }
        }
    }

    /**
     * A blank side is dropped, so no separator is added to an empty field.
     */
    private fun mergeFieldValue(existing: String, addition: String): String =
        when {
            existing.isBlank() -> addition
            addition.isBlank() -> existing
            else -> {
                // A full-width comma is used whenever the existing value already has an ASCII or
                // full-width comma, and "、" otherwise. For example, "cats,dogs" plus "fish" gives
                // "cats,dogs，fish", and "cats" plus "fish" gives "cats、fish".
                val separator = if (existing.contains(",") || existing.contains("，")) "，" else "、"
                "$existing$separator$addition"
            }
        }

    /**
     * 语音对话记录
     */
    private fun recordVoiceChatAction() {
        viewModelScope.launch {
            try {
                val session = loadAuthSession()
                if (session != null && session.userId != -1) {
                    taskRepository.recordAction(session.userId, ActionType.VOICE_CHAT, null)
                }
            } catch (e: Exception) {
                // 静默失败，不影响对话功能
            }
        }
    }

}
