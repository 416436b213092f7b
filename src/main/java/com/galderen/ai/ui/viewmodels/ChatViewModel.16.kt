package com.galderen.ai.ui.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.remote.api.InspirationError
import com.galderen.ai.data.remote.api.InspirationResult
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.service.EmotionService
import com.galderen.ai.util.InspirationTemplateGenerator
import java.io.InterruptedIOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val messageRepository: MessageRepository,
    private val emotionService: EmotionService,
    private val petDialogManager: PetDialogManager,
    internal val dollId: String
) : ViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    private suspend fun postAssistantMessage(content: String) {
        // Content made only of emotion tags passes the first check but is empty after cleaning, so
        // it is checked again and dropped rather than stored as a blank message.
        if (content.isBlank()) return
        val cleaned = emotionService.cleanEmotionTags(content)
        if (cleaned.isBlank()) return
        // In DND mode the message is attributed to the character name instead of the doll's own
        // name.
        val displayName = if (isDndMode.value) dollCharacterName.value else doll.value?.name
        val msg = Message(
            dollId = dollId,
            content = cleaned,
            isUser = false,
            senderName = displayName
        )
        messageRepository.insertMessage(msg)
        // Auto-play needs both the setting and a non-blank voice on the doll. Playback starts only
        // after the message is stored.
        if (isVoiceAutoPlayEnabled.value && !doll.value?.voice.isNullOrBlank()) {
            kotlinx.coroutines.delay(100)
            playVoice(msg)
        }
    }

    private val _isCoreTierMode = kotlinx.coroutines.flow.MutableStateFlow(true)

    private val _inspirationResult = MutableStateFlow<InspirationResult?>(null)

    private val _isGeneratingInspiration = MutableStateFlow(false)

    private val _errorEvent = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    private fun handleError(e: Throwable) {
        // SocketTimeoutException is itself an InterruptedIOException, so both show the same
        // timeout text.
        when (e) {
            is java.net.SocketTimeoutException,
            is java.net.ConnectException,
            is InterruptedIOException -> {
                _errorEvent.value = "网络连接超时，请检查网络后重试"
                Log.w(TAG, "网络超时: ${e.message}")
            }
            is java.net.UnknownHostException -> {
                _errorEvent.value = "网络连接失败，请检查网络设置"
                Log.w(TAG, "DNS解析失败: ${e.message}")
            }
            is retrofit2.HttpException -> {
                val code = e.code()
                // Any 5xx maps to the busy text. Every other code, 4xx included, shows its number
                // except 429.
                when {
                    code in 500..599 -> _errorEvent.value = "服务器繁忙，请稍后重试"
                    code == 429 -> _errorEvent.value = "请求过于频繁，请稍后再试"
                    else -> _errorEvent.value = "请求失败(${code})，请稍后重试"
                }
                Log.w(TAG, "HTTP错误 ${code}: ${e.message}")
            }
            else -> {
                _errorEvent.value = "网络异常，请稍后重试"
                Log.e(TAG, "未知错误", e)
            }
        }
    }

    /**
     * For example, keyword "余额" with "余额：12.5" gives 12.5. A full-width or ASCII colon is
     * optional. No match gives 0f, the same as a real zero balance.
     */
    private fun parseBalanceFromMessage(message: String, keyword: String): Float {
        return Regex("""$keyword[：:]?\s*(\d+\.?\d*)""").find(message)
            ?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
    }

    fun updateChatModel(model: String) {
        setChatModel(model)
    }

    /**
     * Each call draws a fresh random model from the tier list, so repeated taps can switch models.
     */
    fun selectBasicCore() {
        _isCoreTierMode.value = true
        updateChatModel(com.galderen.ai.ui.components.BASIC_CORE_MODELS.random())
    }

    fun selectAdvancedCore() {
        _isCoreTierMode.value = true
        updateChatModel(com.galderen.ai.ui.components.ADVANCED_CORE_MODELS.random())
    }

    fun selectSpecificModel(modelId: String) {
        _isCoreTierMode.value = false
        updateChatModel(modelId)
    }

    // Maps short aliases to concrete model ids; other non-blank values pass through.
    private fun normalizeChatModel(raw: String): String {
        // Unknown ids pass through trimmed and lowercased. Blank input falls back to the lite
        // model.
        val trimmed = raw.trim().lowercase()
        return when (trimmed) {
            "auto", "deepseek-v4-flash", "deepseek-v4-pro" -> trimmed
            "qwen-plus-character", "qwen3.5-plus", "kimi-k2.6",
            "qwen3.5-flash", "glm-5.1", "glm-5",
            "kimi-k2.5", "qwen-max", "deepseek-v3.2" -> trimmed
            "doubao", "doubao-lite" -> "doubao-1-5-lite-32k-250115"
            "qwen-character" -> "qwen-plus-character"
            "qwen3-max" -> "qwen-max"
            "deepseek" -> "deepseek-v3.2"
            "deepseek-flash" -> "deepseek-v4-flash"
            "deepseek-pro" -> "deepseek-v4-pro"
            "kimi" -> "kimi-k2.5"
            "doubao-pro" -> "doubao-1-5-pro-32k-250115"
            "doubao-pro-32k" -> "doubao-1-5-pro-32k-250115"
            "doubao-pro-256k" -> "doubao-1-5-pro-256k-250115"
            "doubao-character" -> "doubao-seed-character-251128"
            else -> trimmed.ifBlank { "doubao-1-5-lite-32k-250115" }
        }
    }

    fun generateInspiration() {
        viewModelScope.launch {
            // Without a doll nothing is emitted and the loading flag is never set.
            val currentDoll = doll.value ?: return@launch
            val session = loadAuthSession() ?: run {
                _inspirationResult.value = InspirationResult(
                    suggestions = emptyList(),
                    isFallback = false,
                    savings = 0f,
                    remainingVCoin = 0f,
                    error = InspirationError.UNKNOWN
                )
                return@launch
            }

            _isGeneratingInspiration.value = true
            // At most the last 10 messages, as role/content pairs.
            val recentMessages = messages.value.takeLast(10)
                .map { msg: Message ->
                    if (msg.isUser) "user" to msg.content
                    else "assistant" to msg.content
                }

            try {
                val result = petDialogManager.generateInspirationSuggestions(
                    doll = currentDoll,
                    recentMessages = recentMessages,
                    username = session.username,
                    password = session.password
                )
                // Insufficient credits reaches the UI unchanged. Any other error is replaced by
                // template suggestions with the error cleared, keeping the server's balance.
                if (result.error != null && result.error != InspirationError.INSUFFICIENT_CREDITS) {
                    Log.w(TAG, "AI inspiration failed with error: ${result.error}, falling back to template")
                    val historyText = recentMessages.joinToString(" ") { it.second }
                    val fallback = InspirationTemplateGenerator.generateSuggestions(currentDoll, historyText)
                    _inspirationResult.value = InspirationResult(
                        suggestions = fallback,
                        isFallback = false,
                        savings = 0f,
                        remainingVCoin = result.remainingVCoin,
                        error = null
                    )
                } else {
                    _inspirationResult.value = result
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to generate inspiration, falling back to template", e)
                val historyText = recentMessages.joinToString(" ") { it.second }
                val fallback = InspirationTemplateGenerator.generateSuggestions(currentDoll, historyText)
                _inspirationResult.value = InspirationResult(
                    suggestions = fallback,
                    isFallback = false,
                    savings = 0f,
                    remainingVCoin = -1f,
                    error = null
                )
            } finally {
                // Runs on success, failure and cancellation, so the loading flag never stays set.
                _isGeneratingInspiration.value = false
            }
        }
    }

    fun clearInspirationResult() {
        _inspirationResult.value = null
    }
}
