package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.media.AudioTrack
import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.CharacterCardPreferences
import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.remote.api.InspirationResult
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.data.repository.DocumentRepository
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.data.repository.ModelRepository
import com.galderen.ai.data.repository.TaskRepository
import com.galderen.ai.data.repository.TtsRepository
import com.galderen.ai.dnd.CharacterCreationStep
import com.galderen.ai.dnd.CharacterPreviewInfo
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.StorySeed
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.narrative.NpcAvatarService
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.service.EmotionService
import com.galderen.ai.service.IntimacyService
import com.galderen.ai.ui.components.SaveSlotData
import com.galderen.ai.ui.components.SelectableItem
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

/**
 * Chat screen state for the doll named by dollId, with the D&D story mode, character creation,
 * saves, goals and NPC avatars layered on top. Flows built with stateIn share viewModelScope and
 * stop with it.
 */
class ChatViewModel(
    private val messageRepository: MessageRepository,
    private val dollRepository: DollRepository,
    private val ttsRepository: TtsRepository,
    private val userPreferences: UserPreferences,
    characterCardPreferences: CharacterCardPreferences,
    private val userProfilePreferences: UserProfilePreferences,
    private val petDialogManager: PetDialogManager,
    private val floatingWindowSettings: FloatingWindowSettings,
    private val taskRepository: TaskRepository,
    private val documentRepository: DocumentRepository,
    private val modelRepository: ModelRepository,
    private val intimacyService: IntimacyService,
    private val emotionService: EmotionService,
    // D&D Story Mode dependencies
    val dndChatHandler: DndChatHandler,
    private val saveLoadService: SaveLoadService,
    private val goalSystem: GoalSystem,
    private val dndStoryRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    // NPC Avatar Service
    private val npcAvatarService: NpcAvatarService,
    private val context: Context,
    private val dollId: String
) : ViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    /**
     * kotlinx Mutex is not reentrant, so a coroutine that already holds turnMutex must not lock it
     * again or it suspends forever.
     */
    private val turnMutex = Mutex()

    // Timestamp of last user input in story mode — used to gate proactive messages
    private var lastStoryUserInputTime: Long = 0L

    // Cutoff timestamp for clearing chat history events from long-term memory.
    // Events before this time are filtered out of trigger interval checks.
    private val chatHistoryClearCutoff = MutableStateFlow(0L)

    // D&D Mode State
    val isDndMode = dndChatHandler.isDndMode
    /**
     * The handler's flow is exposed as is, so dollNpcAvatarUrl follows every story change made
     * through dndChatHandler.
     */
    val currentStory = dndChatHandler.currentStory
    /**
     * Shared from the handler like currentStory; dollCharacterName derives the player name from
     * it, and a null character gives "".
     */
    val playerCharacter = dndChatHandler.playerCharacter
    // 创建流程状态
    val creationStep = dndChatHandler.creationStep

    // ========== NPC 头像管理（FLUX Kontext 驱动）==========

    // 玩家角色名（有 playerCharacter 时取 name，否则空）
    val dollCharacterName: StateFlow<String> = playerCharacter.map { it?.name ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 美宝 D&D 角色名（旁观预览态下使用）
    val dollCharacter = dndChatHandler.dollCharacter.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // 玩家方头像（玩家角色名的 NPC 头像）
    val playerNpcAvatarUrl: StateFlow<String> = dollCharacterName.flatMapLatest { name ->
        if (name.isBlank()) flowOf("")
        else npcAvatarService.getAvatarFlow(matchKey = name.lowercase(), matchType = "name")
            .map { it?.imageUrl ?: "" }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 美宝方头像（当前活跃 NPC 名的头像）
    val dollNpcAvatarUrl: StateFlow<String> = currentStory.flatMapLatest { story ->
        val name = story?.currentNpcName?.ifBlank { null } ?: ""
        // A null or blank currentNpcName is folded to "" above, so no NPC shows no avatar and
        // triggers no lookup. Names are lowercased to match the name-type avatar key.
        // flatMapLatest drops the old NPC's avatar flow when the story switches NPC.
        if (name.isBlank()) flowOf("")
        else npcAvatarService.getAvatarFlow(matchKey = name.lowercase(), matchType = "name")
            .map { it?.imageUrl ?: "" }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // Story Seed 选择弹窗状态
    private val _showStorySeedDialog = MutableStateFlow(false)
    /**
     * Dialog visibility and its seed list are separate flows, so the seeds may stay set after the
     * dialog closes.
     */
    val showStorySeedDialog = _showStorySeedDialog.asStateFlow()
    private val _currentStorySeeds = MutableStateFlow<List<StorySeed>>(emptyList())
    val currentStorySeeds = _currentStorySeeds.asStateFlow()

    // Save Slot 弹出菜单状态
    private val _showSaveSlotDialog = MutableStateFlow(false)
    val showSaveSlotDialog = _showSaveSlotDialog.asStateFlow()
    private val _currentSaveSlots = MutableStateFlow<List<SaveSlotData>>(emptyList())
    val currentSaveSlots = _currentSaveSlots.asStateFlow()

    // 角色创建弹窗状态
    private val _showCharacterCreationDialog = MutableStateFlow(false)
    val showCharacterCreationDialog = _showCharacterCreationDialog.asStateFlow()
    private val _currentCreationStep = MutableStateFlow<CharacterCreationStep?>(null)
    val currentCreationStep = _currentCreationStep.asStateFlow()
    private val _subStepRequest = MutableStateFlow<ChoiceRequest?>(null)
    val subStepRequest = _subStepRequest.asStateFlow()
    private val _subStepPool = MutableStateFlow<List<SelectableItem>>(emptyList())
    val subStepPool = _subStepPool.asStateFlow()
    private val _selectedSubStepIds = MutableStateFlow<List<String>>(emptyList())
    val selectedSubStepIds = _selectedSubStepIds.asStateFlow()

    // 属性生成：UI显示用的随机角色名（支持重随）
    private val _generatedRandomName = MutableStateFlow("")
    val generatedRandomName: StateFlow<String> = _generatedRandomName

    // 角色预览面板：玩家/美宝的角色预览信息（null=无角色=创建态，非null=旁观预览态）
    private val _characterPreviewInfo = MutableStateFlow<CharacterPreviewInfo?>(null)
    /**
     * The read-only type hides the mutable flow from the UI; only this class changes the preview
     * state.
     */
    val characterPreviewInfo: StateFlow<CharacterPreviewInfo?> = _characterPreviewInfo

    private val _dollPreviewInfo = MutableStateFlow<CharacterPreviewInfo?>(null)
    val dollPreviewInfo: StateFlow<CharacterPreviewInfo?> = _dollPreviewInfo

    // 角色创建器两级选择器状态
    private val _selectedRaceGroupId = MutableStateFlow<String?>(null)
    val selectedRaceGroupId: StateFlow<String?> = _selectedRaceGroupId
    private val _selectedSubraceId = MutableStateFlow<String?>(null)
    val selectedSubraceId: StateFlow<String?> = _selectedSubraceId
    private val _selectedClassId = MutableStateFlow<String?>(null)
    val selectedClassId: StateFlow<String?> = _selectedClassId
    private val _selectedSubclassId = MutableStateFlow<String?>(null)
    val selectedSubclassId: StateFlow<String?> = _selectedSubclassId
    private val _selectedFeatId = MutableStateFlow<String?>(null)
    val selectedFeatId: StateFlow<String?> = _selectedFeatId

    // 目标系统状态
    val currentGoals = goalSystem.currentGoals
    val goalProgressEvents = goalSystem.progressEvents
    val goalCompletionEvents = goalSystem.completionEvents

    // 存档管理状态
    private val _saveSlots = MutableStateFlow<List<SaveLoadService.SaveSlot>>(emptyList())
    val saveSlots = _saveSlots.asStateFlow()
    val _isSaving = MutableStateFlow(false)
    val isSaving = _isSaving.asStateFlow()

    // 存档列表刷新触发器
    private val _refreshTrigger = MutableStateFlow(0)

    // 当前美宝
    val doll = dollRepository.getCurrentDoll()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )
    /**
     * flatMapLatest cancels the previous card-name combine when the current doll changes, so names
     * of an old doll never leak into the new one. A null doll maps to "". WhileSubscribed(5000)
     * keeps the upstream alive for 5 s after the last collector leaves, so a quick resubscribe
     * such as a rotation does not restart it.
     */
    val dollName = doll.flatMapLatest { d ->
        if (d == null) flowOf("") // 初始状态或为空时直接返回空
        else combine(
            characterCardPreferences.getCardNameFlow(d.defaultCard),
            characterCardPreferences.getCustomNameFlow(d.defaultCard)
        ) { libraryName, customName ->
            // 优先级：自定义名 > 库名 > 默认名(ID)
            when {
                // A custom name wins even when a library name exists; a null or blank custom name
                // falls through to the library name, and then to d.name.
                !customName.isNullOrBlank() -> customName
                !libraryName.isNullOrBlank() -> libraryName
                else -> d.name
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 用户角色名（UserProfile 持久化）
    val userCharacterName = userProfilePreferences.userCharacterName
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 对话消息
    val messages = doll.flatMapLatest { doll ->
        if (doll == null) kotlinx.coroutines.flow.flowOf(emptyList())
        else combine(
            messageRepository.getMessages(doll.id, doll.coreTier),
            chatHistoryClearCutoff
        ) { msgList, cutoff ->
            if (cutoff == 0L) msgList
            else msgList.filter { it.createdAt > cutoff }
        }
    }
    .stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    // NPC 头像 Map（驱动 MessageBubble 显示 NPC 头像）
    val npcAvatars: StateFlow<Map<String, String>> = npcAvatarService.allAvatars
        .map { list -> list.associate { it.characterName to it.imageUrl } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // UI 状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _currentResponse = MutableStateFlow("")
    val currentResponse = _currentResponse.asStateFlow()

    /**
     * Held as a String rather than a Boolean, unlike the other loading flags; it starts empty.
     */
    private val _isTtsLoading = MutableStateFlow("")
    val isTtsLoading = _isTtsLoading.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording = _isRecording.asStateFlow()

    private val _isProcessingVoice = MutableStateFlow(false)
    val isProcessingVoice = _isProcessingVoice.asStateFlow()

    private val _pendingImages = MutableStateFlow<List<ImageAttachment>>(emptyList())
    val pendingImages = _pendingImages.asStateFlow()

    // 语音设置
    val isVoiceAutoPlayEnabled = userPreferences.isVoiceAutoPlayEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // 模型设置
    val chatModel = userPreferences.chatModel
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), com.galderen.ai.data.model.ModelConfig.DEFAULT_CHAT_MODEL)

    // 核心双人格模式
    private val _isCoreTierMode = MutableStateFlow(false)
    val isCoreTierMode: StateFlow<Boolean> = _isCoreTierMode

    // Inspiration Generation State
    private val _inspirationResult = MutableStateFlow<InspirationResult>(InspirationResult.Idle)
    val inspirationResult: StateFlow<InspirationResult> = _inspirationResult

    private val _isGeneratingInspiration = MutableStateFlow(false)
    val isGeneratingInspiration: StateFlow<Boolean> = _isGeneratingInspiration

    // 用户双层头像：favorite（常用头像）+ imageUrl（上传/FLUX 捏脸替换）
    val userAvatar = userProfilePreferences.userAvatarDisplay
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 文档处理状态
    private val _isProcessingDocument = MutableStateFlow(false)
    val isProcessingDocument: StateFlow<Boolean> = _isProcessingDocument

    // 可用模型列表
    private val _availableModels = MutableStateFlow<List<com.galderen.ai.data.model.AvailableModel>>(emptyList())
    val availableModels: StateFlow<List<com.galderen.ai.data.model.AvailableModel>> = _availableModels

    // VIP 等级（用于解锁模型检测）
    val userVipLevel: StateFlow<Int?> = userProfilePreferences.vipLevel
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // DeepSeek 深度思考模式开关
    val isDeepThinkingEnabled = userPreferences.isDeepThinkingEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // 当前会话的图片使用跟踪 (用于多轮对话上下文)
    private var recentImageUsed: Boolean = false

    // 积分不足时的跳转标志
    private val _insufficientCreditsEvent = MutableStateFlow<InsufficientCreditsEvent?>(null)
    /**
     * A StateFlow keeps its last value and replays it to every new collector, so this event stays
     * pending until it is set back to null. Setting an equal value again is conflated and does not
     * re-notify.
     */
    val insufficientCreditsEvent = _insufficientCreditsEvent.asStateFlow()

    // 错误事件（用于 SnackBar 提示）
    private val _errorEvent = MutableStateFlow<String?>(null)
    /**
     * Same replay rule: a shown error message must be cleared to null, or it reappears when the
     * screen collects again. Setting the same text twice in a row emits only once.
     */
    val errorEvent: StateFlow<String?> = _errorEvent

    // 长文档回复确认弹窗状态
    private val _longResponseConfirmEvent = MutableStateFlow<LongResponseConfirmEvent?>(null)
    /**
     * Same replay rule as the other events; clear it after the dialog is handled.
     */
    val longResponseConfirmEvent = _longResponseConfirmEvent.asStateFlow()

    // 存储待发送的用户消息（用于长文本确认弹窗）
    private var pendingLongResponseMessage: String? = null

    // 重复输入去抖：上次处理的输入及时间
    private var lastProcessedInput: String? = null
    private var lastProcessedTime: Long = 0L
    /**
     * Time window in milliseconds, paired with lastProcessedInput and lastProcessedTime; 500 means
     * half a second.
     */
    private val INPUT_DEBOUNCE_MS = 500L

    // 会话与后台任务
    private var sessionInitialized: Boolean = false
    /**
     * Held so a running job can be cancelled or checked before another is started.
     */
    private var sendJob: Job? = null
    private var queueJob: Job? = null
    private var storyProactiveJob: Job? = null

    /**
     * MediaRecorder, MediaPlayer and AudioTrack hold native audio resources that Android frees
     * only on release(); release each one before replacing or nulling its reference.
     */
    private var mediaRecorder: android.media.MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var audioTrack: AudioTrack? = null
    private var audioFile: File? = null
    private var recordingStartTime: Long = 0L

}
