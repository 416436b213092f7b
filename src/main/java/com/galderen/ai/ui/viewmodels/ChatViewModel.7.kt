package com.galderen.ai.ui.viewmodels

import android.util.Base64
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.DndManager
import com.galderen.ai.util.VCoinCalculator
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    dollRepository: DollRepository,
    internal val messageRepository: MessageRepository,
    internal val petDialogManager: PetDialogManager,
    private val userProfilePreferences: UserProfilePreferences,
    dndManager: DndManager,
    internal val dndChatHandler: DndChatHandler
) : ViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
        private const val MAX_MESSAGE_LENGTH = 1000
        private const val MAX_RECENT_IMAGE_DISTANCE_FROM_LATEST = 2
    }

    enum class DocumentRequestType {
        WORD,
        EXCEL
    }

    /**
     * Throws IllegalStateException when the navigation arguments carry no "dollId", so the screen
     * cannot open without one.
     */
    internal val dollId: String = checkNotNull(savedStateHandle["dollId"])
    /**
     * Eager sharing starts collection at construction, so doll.value can be filled before the
     * first send; while it is still null, sendMessage returns without doing anything.
     */
    val doll: StateFlow<Doll?> = dollRepository.getDollById(dollId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val isDndMode: StateFlow<Boolean> = dndManager.isDndMode(dollId)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Held for a whole model turn, from saving attachments to posting the reply, so two turns
     * never interleave their writes.
     */
    private val turnMutex = Mutex()

    // 上一轮是否已带图对话，用于跳过图片追问检测
    private var recentImageUsed = false

    private var sendJob: Job? = null
    private var queueJob: Job? = null
    private var sessionInitialized = false

    private val _pendingImages = MutableStateFlow<List<ImageAttachment>>(emptyList())
    private val _currentResponse = MutableStateFlow("")
    private val _isLoading = MutableStateFlow(false)
    private val _insufficientCreditsEvent = MutableStateFlow<InsufficientCreditsEvent?>(null)
    /**
     * Blank text is accepted when images are pending, so an image-only message still goes out.
     */
    fun sendMessage(content: String, isConfirmedLongResponse: Boolean = false) {
        if (content.isBlank() && _pendingImages.value.isEmpty()) return
        // Longer input is cut rather than rejected, so 1500 characters are sent as the first 1000.
        val content = if (content.length > MAX_MESSAGE_LENGTH) {
            content.take(MAX_MESSAGE_LENGTH)
        } else content
        // 取消前一个发送任务
        sendJob?.cancel()
        sendJob = null
        sendJob = viewModelScope.launch {
            val doll = doll.value ?: return@launch
            val authSession = loadAuthSession()
            if (authSession == null) {
                postAssistantMessage("Please log in first.")
                return@launch
            }
            // 清理上一条消息的队列 Job
            queueJob?.cancel()
            queueJob = null
            // DND 创建指令不在此保存
            if (!isDndCreationCommand(content) && content.isNotBlank()) {
                val userName = if (isDndMode.value) userCharacterName.value.ifEmpty { "我" } else "我"
                messageRepository.insertMessage(
                    Message(
                        dollId = dollId,
                        role = true,
                        content = content,
                        senderName = userName
                    )
                )
            }
            _isLoading.value = true
            // ========== DND 意图检测 ==========
            val (handled, dndResponses) = dndChatHandler.checkDndIntent(content, dollId)
            if (handled && dndResponses != null) {
                // 命中 DND 指令：保存 DND 回复，不调用 Pet Dialog
                _isLoading.value = false
                for (msg in dndResponses) { messageRepository.insertMessage(msg) }
                return@launch
            }
            // DND 模式或创建流程中的消息 → 交给 DND 处理，不走 Pet Dialog
            // 防漏判：creationStep 存在时，任何消息都走 DND 处理（防止步骤中被当作普通聊天）
            val inCreationStep = creationStep.value != null
            // A handled intent without responses still goes to the DND handler, as do all messages
            // in DND mode or during a creation step.
            if (handled || isDndMode.value || inCreationStep) {
                isDndCreationCommand(content)
                handleDndModeMessageInternal(content)
                return@launch
            }
            // ========== VCoin 余额校验 ==========
            val currentProfile = userProfilePreferences.userProfile.first()
            // A missing profile counts as a zero balance, so the send is refused whenever the
            // estimated cost is above zero.
            val currentVCoin = currentProfile?.vCoin ?: 0f
            val estimatedCost = VCoinCalculator.estimateCost(content)
            if (currentVCoin < estimatedCost) {
                _isLoading.value = false
                _insufficientCreditsEvent.value = InsufficientCreditsEvent(currentVCoin, estimatedCost)
                return@launch
            }
            // ========== 文档生成请求 ==========
            val docRequest = if (!isDndMode.value) detectDocumentRequest(content) else null
            if (docRequest != null) {
                when (docRequest) {
                    DocumentRequestType.WORD -> generateWordDocument(content, "")
                    DocumentRequestType.EXCEL -> generateExcelDocument(content, "")
                }
                return@launch
            }
            // 会话未开始时，在发消息前先触发一次开始
            ensureSessionStartIfNeeded()
            // Launched on viewModelScope rather than as a child of this job, so cancelling sendJob
            // does not cancel it.
            viewModelScope.launch { sendMessageStep2(this@ChatViewModel) }
            recordInteractDollAction()
            // 取当前待发图片列表，发后清空
            val currentPending = _pendingImages.value.toList()
            if (currentPending.isNotEmpty()) {
                _pendingImages.value = emptyList()
            }
            val hasImages = currentPending.isNotEmpty()
            // New images reset the flag; it is set again after the multi-image turn.
            if (hasImages) {
                recentImageUsed = false
            }
            // 追问检测（仅在本条消息无新图且上一轮未带图时启用）
            val followUpBase64: String? = if (hasImages || recentImageUsed) {
                null
            } else {
                try {
                    // 按 MessageType.IMAGE 查询最近的图片消息
                    val recent = messageRepository.getRecentImageMessages(dollId, 10).firstOrNull()
                    if (recent == null) {
                        null
                    } else {
                        val prevFile = recent.localFilePath?.let { File(it) }
                        if (prevFile == null || !prevFile.exists()) {
                            null
                        } else {
                            val recentMessages = messageRepository.getRecentMessagesByDollId(dollId, 5)
                            val imagePosition = recentMessages.indexOfFirst { it.messageType == MessageType.IMAGE }
                            // indexOfFirst gives -1 when none of the last 5 messages is an image.
                            // For example, an image at index 2 qualifies, but one at index 3 needs
                            // a keyword in the text.
                            val contentRefersNearbyImage =
                                imagePosition in 0..MAX_RECENT_IMAGE_DISTANCE_FROM_LATEST ||
                                    listOf("什么", "哪", "怎么", "为什么", "这个", "那个", "图片", "图里", "图中", "照片").any(content::contains)
                            if (!contentRefersNearbyImage) {
                                null
                            } else {
                                // NO_WRAP keeps the Base64 string on one line with no line breaks.
                                Base64.encodeToString(prevFile.readBytes(), Base64.NO_WRAP)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure here, including a file read error, drops the follow-up and
                    // leaves a plain text turn.
                    Log.w(TAG, "Image follow-up detection failed", e)
                    null
                }
            }
            _isLoading.value = true
            // turnMutex 串行化一轮对话
            _currentResponse.value = ""
            turnMutex.withLock {
            try {
                // 本轮附带的图片各存一条图片消息
                if (hasImages) {
                    // Each attachment gets its own IMAGE message, so a later follow-up can find it
                    // through getRecentImageMessages.
                    for (img in currentPending) {
                        messageRepository.insertMessage(
                            Message(
                                dollId = dollId,
                                role = true,
                                content = "[图片]",
                                messageType = MessageType.IMAGE,
                                localFilePath = img.localPath
                            )
                        )
                    }
                }
                val selectedModel = resolvePreferredModel()
                val petDialogOutput = when {
                    hasImages -> {
                        val base64List = currentPending.map { it.base64 }
                        val result = petDialogManager.runMultiImageTurn(
                            doll = doll,
                            content = content,
                            imageBase64List = base64List,
                            model = resolveApiModel(),
                            authUsername = authSession.username,
                            authPassword = authSession.password,
                            preferredModel = selectedModel
                        )
                        Log.d(TAG, "runMultiImageTurn completed")
                        // 标记本轮已带图对话
                        recentImageUsed = true
                        result
                    }
                    followUpBase64 != null -> {
                        try {
                            val result = petDialogManager.runImageFollowUpTurn(
                                doll = doll,
                                content = content,
                                imageBase64 = followUpBase64,
                                model = resolveApiModel(),
                                authUsername = authSession.username,
                                authPassword = authSession.password,
                                preferredModel = selectedModel
                            )
                            // 标记本轮已带图对话
                            recentImageUsed = true
                            result
                        } catch (e: Exception) {
                            Log.w(TAG, "runImageFollowUpTurn failed, fallback to text", e)
                            val result = petDialogManager.runTurn(
                                doll = doll,
                                role = "user",
                                input = JSONObject().put("text", content),
                                model = resolveApiModel(),
                                authUsername = authSession.username,
                                authPassword = authSession.password,
                                preferredModel = selectedModel
                            )
                            // The flag is set even after falling back to text, so the next message
                            // does not retry the follow-up.
                            recentImageUsed = true
                            result
                        }
                    }
                    else -> {
                        petDialogManager.runTurn(
                            doll = doll,
                            role = "user",
                            input = JSONObject().put("text", content),
                            model = resolveApiModel(),
                            authUsername = authSession.username,
                            authPassword = authSession.password,
                            preferredModel = selectedModel
                        )
                    }
                }
                // Set only after a turn returns without throwing.
                sessionInitialized = true
                // The text response is posted here only when handleRequestImages returns false.
                if (!handleRequestImages(petDialogOutput, doll, authSession, content)) {
                    postAssistantMessage(petDialogOutput.response)
                }
                processMessageQueue(petDialogOutput)
                handleMemoryActionSync(dollId, petDialogOutput.memoryAction)
                // These steps run on viewModelScope, outside the lock and sendJob, so they outlive
                // a later send's cancellation and do not delay the next turn.
                viewModelScope.launch { sendMessageStep3a(this@ChatViewModel) }
                viewModelScope.launch { sendMessageStep3b(this@ChatViewModel, petDialogOutput) }
                viewModelScope.launch { sendMessageStep3c(this@ChatViewModel, petDialogOutput) }
            } catch (e: Exception) { handleError(e) } finally { _isLoading.value = false; _currentResponse.value = "" }
            }
        }
    }
}
