package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.model.AuthSession
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.remote.api.PetTurnOutput
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ChatViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dollRepository: DollRepository,
    private val messageRepository: MessageRepository,
    private val petDialogManager: PetDialogManager,
    private val userPreferences: UserPreferences,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    val dollId: String = savedStateHandle.get<String>("dollId") ?: ""
    private val turnMutex = Mutex()

    private val coordinator = ChatStateCoordinator(messageRepository)

    private val _isLoading = MutableStateFlow(false)

    val doll: StateFlow<Doll?> = dollRepository.getDollById(dollId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    val messages: StateFlow<List<Message>> = coordinator.getFilteredMessages(dollId, doll)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())

    // 历史记录清除截止时间
    private val _chatHistoryClearCutoff = MutableStateFlow(0L)

    /**
     * 清空聊天历史记录：保存清除截止时间，并在锁内重置宠物对话状态。
     */
    fun clearMessages() {
        // The cutoff is saved under a key per dollId, so clearing one doll's history leaves the
        // others untouched.
        _chatHistoryClearCutoff.value = System.currentTimeMillis()
        // 持久化到 SharedPreferences
        context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE)
            .edit().putLong("chat_history_clear_$dollId", _chatHistoryClearCutoff.value).apply()
        viewModelScope.launch {
            // The reset runs under turnMutex so it cannot interleave with a turn that is in
            // progress.
            turnMutex.withLock {
                petDialogManager.resetPet(dollId)
            }
        }
    }

    /**
     * 处理消息队列：取消上一个队列任务后启动新的队列任务。
     */
    private var queueJob: Job? = null
    private fun processMessageQueue(output: PetTurnOutput) {
        val queue = output.messageQueue
        if (queue.isEmpty()) return

        // Only one queue plays at a time. A newer turn's queue replaces any unfinished one.
        queueJob?.cancel()
        queueJob = viewModelScope.launch {
            processMessageQueueTurn(queue, this@ChatViewModel)
        }
    }

    /**
     * 内故事内闲置主动触发：用户超过 120 秒未主动输入，前端合成提示发送给 LLM。
     */
    private var lastStoryUserInputTime: Long = 0L
    private var storyProactiveJob: Job? = null

    private fun startStoryProactiveWatcher() {
        storyProactiveJob?.cancel()
        storyProactiveJob = viewModelScope.launch {
            while (isActive) {
                delay(5_000) // 每 5 秒检查一次
                // The watcher wakes every 5 s but acts only in DND mode, outside the creation
                // flow, and while no reply is loading.
                if (!isDndMode.value) continue
                if (creationStep.value != null) continue // 创建流程中不触发
                if (_isLoading.value) continue // AI 正在回复时不触发
                val idleMs = System.currentTimeMillis() - lastStoryUserInputTime
                if (idleMs >= 120_000L) { // 120 秒
                    val idleMinutes = (idleMs / 60_000)
                    // The idle clock restarts before the prompt is sent, so the next prompt needs
                    // another full 120 s of silence. For example, idleMs = 150000 gives
                    // idleMinutes = 2 because of integer division.
                    lastStoryUserInputTime = System.currentTimeMillis()
                    handleDndModeMessageInternal(
                        "我呆立原地约${idleMinutes}分钟没有行动。"
                    )
                }
            }
        }
    }

    /**
     * 若 messages 已为空但本次进程尚未注入开场白，补发 session_start。
     */
    private suspend fun ensureSessionStartIfNeeded() {
        // 快速路径：已有历史消息，无需 API 调用
        if (messages.value.isNotEmpty()) {
            // Existing history counts as an initialized session, so no greeting is requested.
            sessionInitialized = true
            return
        }
        if (sessionInitialized) return

        val currentDoll = doll.value ?: return
        val auth = loadAuthSession() ?: return
        // Both checks are repeated under the lock because another caller may have started the
        // session or received messages while this one waited. Holding turnMutex also keeps the
        // greeting from overlapping a regular turn.
        turnMutex.withLock {
            // 双重检查：锁内再次检查，防止并发时重复 session_start
            if (sessionInitialized || messages.value.isNotEmpty()) {
                sessionInitialized = true
                return
            }
            _isLoading.value = true
            try {
                val ctx = JSONObject().put("text", "Session started. Greet the user.")
                val output = petDialogManager.runTurn(
                    doll = currentDoll,
                    trigger = "session_start",
                    inputContext = ctx,
                    selectedModel = resolveApiModel(),
                    username = auth.username,
                    password = auth.password
                )
                // 直接使用 LLM 输出的 response，空值跳过
                if (output.response.isBlank()) {
                    Log.w("ChatViewModel", "ensureSessionStartIfNeeded: output.response 为空，不发送消息")
                } else {
                    postAssistantMessage(output.response)
                }
                // This is set only after runTurn returns, including when the response is blank. If
                // runTurn throws, the flag stays false, so a later call retries session_start.
                sessionInitialized = true
            } catch (e: Exception) {
                Log.e("ChatViewModel", "ensureSessionStartIfNeeded: runTurn failed", e)
            } finally {
                // Loading is cleared even when runTurn throws, so the idle watcher is not blocked.
                _isLoading.value = false
            }
        }
    }

    /**
     * 读取已保存的登录会话；没有有效 token 时返回 null。
     */
    suspend fun loadAuthSession(): AuthSession? {
        val token = userPreferences.getAuthToken()
        if (token.isNullOrBlank()) return null
        return userPreferences.authSession.first()
    }

    private var sessionInitialized = false
}
