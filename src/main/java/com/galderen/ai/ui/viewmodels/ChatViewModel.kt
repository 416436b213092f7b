/*
 * Drives one doll's chat screen. Typed text, recognized speech and picked images become stored
 * user rows, then a model turn through petDialogManager, then assistant rows, queued follow-ups,
 * memory edits and optional spoken playback. In story mode the same send path hands the input to
 * dndChatHandler instead, and the view model copies its creation, sub-step, save and inventory
 * state into StateFlows for the dialogs. Most actions write to a repository and let the messages
 * or doll flow re-emit rather than editing UI lists directly. Send, message-queue and idle-story
 * jobs are kept in Job fields so that a newer job can cancel an older one.
 */
package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.ActionType
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.GoalCompletionEvent
import com.galderen.ai.data.local.entity.GoalProgressEvent
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.local.entity.StoryStateData
import com.galderen.ai.data.model.AuthSession
import com.galderen.ai.data.model.AvailableModel
import com.galderen.ai.data.remote.api.InspirationError
import com.galderen.ai.data.remote.api.InspirationResult
import com.galderen.ai.data.remote.api.MemoryAction
import com.galderen.ai.data.remote.api.PetDialogManager
import com.galderen.ai.data.remote.api.PetTurnOutput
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
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.ArmorType
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.EquipmentData
import com.galderen.ai.dnd.data.PoolType
import com.galderen.ai.dnd.data.RaceData
import com.galderen.ai.dnd.data.StorySeed
import com.galderen.ai.dnd.data.StorySeedData
import com.galderen.ai.dnd.data.WeaponType
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.narrative.NpcAvatarService
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.service.EmotionService
import com.galderen.ai.service.IntimacyService
import com.galderen.ai.ui.components.ErrorMessageMapper
import com.galderen.ai.ui.components.InventoryItem
import com.galderen.ai.ui.components.ItemDescriptions
import com.galderen.ai.ui.components.SaveSlotData
import com.galderen.ai.ui.components.SelectableItem
import com.galderen.ai.ui.components.parseInventoryItems
import com.galderen.ai.util.DocumentOpener
import com.galderen.ai.util.ImageCompressor
import com.galderen.ai.util.InspirationTemplateGenerator
import com.galderen.ai.util.LongResponseDetector
import com.galderen.ai.util.VCoinCalculator
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.InterruptedIOException
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * Screen state for one doll's chat, keyed by the dollId navigation argument, with the D&D story
 * mode, character creation, saves, goals and NPC avatars layered on top. The DnD flows come from
 * a shared DndChatHandler and are masked by activeDollId, so another doll's game never leaks into
 * this screen. Flows built with stateIn share viewModelScope and stop with it.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    internal val messageRepository: MessageRepository,
    internal val dollRepository: DollRepository,
    private val ttsRepository: TtsRepository,
    private val userPreferences: UserPreferences,
    private val userProfilePreferences: UserProfilePreferences,
    internal val petDialogManager: PetDialogManager,
    private val floatingWindowSettings: FloatingWindowSettings,
    internal val taskRepository: TaskRepository,
    private val documentRepository: DocumentRepository,
    private val modelRepository: ModelRepository,
    internal val intimacyService: IntimacyService,
    internal val emotionService: EmotionService,
    // D&D Story Mode dependencies
    internal val dndChatHandler: DndChatHandler,
    private val saveLoadService: SaveLoadService,
    private val goalSystem: GoalSystem,
    private val dndStoryRepository: DndStoryRepository,
    internal val characterRepository: DndCharacterRepository,
    // NPC Avatar Service
    internal val npcAvatarService: NpcAvatarService,
    @ApplicationContext internal val context: Context,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
        /**
         * Longer input is not rejected: sendMessage keeps only the first 1000 characters. The cut
         * happens before the long-response check, so that check and every later step see the
         * shortened text.
         */
        private const val MAX_MESSAGE_LENGTH = 1000
        /**
         * This is the highest index, in the last five messages ordered newest first, at which an
         * image message makes a follow-up question qualify without a keyword. With the value 2, an
         * image that is the newest, second or third message qualifies. An image at index 3 or 4
         * needs one of the question words as well.
         */
        private const val MAX_RECENT_IMAGE_DISTANCE_FROM_LATEST = 2
    }

    /**
     * Returned by detectDocumentRequest. When a message matches both kinds, WORD is chosen because
     * it is tested first.
     */
    enum class DocumentRequestType {
        WORD,
        EXCEL
    }

    /**
     * A picked image that waits for the next send. base64 is what is sent to the model, and
     * localPath is the compressed cached copy, which is stored with the image row and deleted if
     * the attachment is removed before sending. uri is the original pick.
     */
    data class ImageAttachment(
        val uri: Uri,
        val base64: String,
        val localPath: String
    )

    /**
     * Sent to the UI through insufficientCreditsEvent. The chat path fills in the balance and the
     * estimated cost. The story path uses a fixed required amount of 5 and adds a message.
     */
    data class InsufficientCreditsEvent(
        val currentBalance: Float,
        val requiredAmount: Float,
        val message: String? = null
    )

    /**
     * Carries the detector's result and the already-shortened text so the UI can ask before
     * sending. confirmLongResponse resends the text held in pendingLongResponseMessage, not the
     * text in this event.
     */
    data class LongResponseConfirmEvent(
        val request: LongResponseDetector.LongResponseRequest,
        val content: String
    )

    /**
     * Navigation argument. When it is missing the id is the empty string, and every query and
     * preference key below is built from that empty id.
     */
    internal val dollId: String = savedStateHandle.get<String>("dollId") ?: ""

    /**
     * Held for a whole model turn, from saving attachments to posting the reply, so two turns
     * never interleave their writes. kotlinx Mutex is not reentrant, so a coroutine that already
     * holds turnMutex must not lock it again or it suspends forever.
     */
    private val turnMutex = Mutex()

    /**
     * Timestamp of last user input in story mode — used to gate proactive messages. Starts at
     * construction time, so a new screen counts as recent user input rather than as idle since
     * epoch zero.
     */
    private var lastStoryUserInputTime = System.currentTimeMillis()

    // Messages at or before this time are hidden after the chat history was cleared
    private val chatHistoryClearCutoff = MutableStateFlow(
        context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE)
            .getLong("chat_history_clear_$dollId", 0L)
    )

    // DnD state only counts while this doll is the active one
    val isDndMode: StateFlow<Boolean> = dndChatHandler.isDndMode
        .combine(dndChatHandler.activeDollId) { isDnd, activeId ->
            isDnd && activeId == dollId
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Uses the same masking as isDndMode: the story reads as null whenever the handler's active
     * doll is another doll. WhileSubscribed(5000) keeps the upstream running for five seconds
     * after the last collector leaves, so a short unsubscribe such as a rotation does not restart
     * it.
     */
    val currentStory: StateFlow<DndStory?> = dndChatHandler.currentStory
        .combine(dndChatHandler.activeDollId) { story, activeId ->
            if (activeId == dollId) story else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * The masked player character. userCharacterName, the game-state watchers in init and the
     * inventory actions all read it, so all of them see null outside this doll's session.
     */
    val playerCharacter: StateFlow<DndCharacter?> = dndChatHandler.playerCharacter
        .combine(dndChatHandler.activeDollId) { char, activeId ->
            if (activeId == dollId) char else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // 创建流程状态
    val creationStep: StateFlow<CharacterCreationStep?> = dndChatHandler.creationStep
        .combine(dndChatHandler.activeDollId) { step, activeId ->
            if (activeId == dollId) step else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // ========== NPC 头像管理（FLUX Kontext 驱动）==========

    val dollCharacterName: StateFlow<String> = dndChatHandler.dollCharacterName
        .combine(dndChatHandler.activeDollId) { name, activeId ->
            if (activeId == dollId) name else ""
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 美宝 D&D 角色名（旁观预览态下使用）
    val dollCharacter: StateFlow<DndCharacter?> = dndChatHandler.dollCharacter
        .combine(dndChatHandler.activeDollId) { char, activeId ->
            if (activeId == dollId) char else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // 玩家方头像（玩家角色名的 NPC 头像）
    val playerNpcAvatarUrl: StateFlow<String> = dndChatHandler.playerNpcAvatarUrl
        .combine(dndChatHandler.activeDollId) { url, activeId ->
            if (activeId == dollId) url else ""
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 美宝方头像（当前活跃 NPC 名的头像）
    val dollNpcAvatarUrl: StateFlow<String> = dndChatHandler.dollNpcAvatarUrl
        .combine(dndChatHandler.activeDollId) { url, activeId ->
            if (activeId == dollId) url else ""
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // Story Seed 选择弹窗状态
    private val _showStorySeedDialog = MutableStateFlow(false)
    val showStorySeedDialog: StateFlow<Boolean> = _showStorySeedDialog.asStateFlow()

    /**
     * Seeds last shown in the seed dialog. selectRandomStorySeed picks from this list, so
     * showStorySeedDialog must have filled it first.
     */
    private val _currentStorySeeds = MutableStateFlow<List<StorySeed>>(emptyList())
    val currentStorySeeds: StateFlow<List<StorySeed>> = _currentStorySeeds.asStateFlow()

    // Save Slot 弹出菜单状态
    internal val _showSaveSlotDialog = MutableStateFlow(false)
    /**
     * Opened automatically by the init watcher when a game ends, and closed before a load, a new
     * story or a quick start.
     */
    val showSaveSlotDialog: StateFlow<Boolean> = _showSaveSlotDialog.asStateFlow()

    // 当前存档槽位数据（数据库 + 文件系统）
    private val _currentSaveSlots = MutableStateFlow<List<SaveSlotData>>(emptyList())
    /**
     * Save slots shown in the dialog, rebuilt by refreshSaveSlotList. Its size is what blocks a
     * sixth story in onNewStoryClicked and onQuickStartClicked.
     */
    val currentSaveSlots: StateFlow<List<SaveSlotData>> = _currentSaveSlots.asStateFlow()

    // 角色创建弹窗状态
    internal val _showCharacterCreationDialog = MutableStateFlow(false)
    /**
     * Shown and hidden by the init watchers that follow the handler's creation step.
     * hideCharacterCreationDialog also resets all local selector state.
     */
    val showCharacterCreationDialog: StateFlow<Boolean> = _showCharacterCreationDialog.asStateFlow()

    internal val _currentCreationStep = MutableStateFlow<CharacterCreationStep?>(null)
    /**
     * Local copy of the handler's creation step, written by the init watchers.
     * updateCreationStateFromInput reads it to decide which selection prev_step clears.
     */
    val currentCreationStep: StateFlow<CharacterCreationStep?> = _currentCreationStep.asStateFlow()

    internal val _subStepRequest = MutableStateFlow<ChoiceRequest?>(null)
    /**
     * The open sub-step choice. Its stepId and poolType choose which handler calls are made. While
     * it is null, every sub-step action below returns at once.
     */
    val subStepRequest: StateFlow<ChoiceRequest?> = _subStepRequest.asStateFlow()

    internal val _subStepPool = MutableStateFlow<List<SelectableItem>>(emptyList())
    /**
     * Items offered in the sub-step picker, taken from the handler's pool flow and emptied when
     * the creation dialog closes.
     */
    val subStepPool: StateFlow<List<SelectableItem>> = _subStepPool.asStateFlow()

    internal val _selectedSubStepIds = MutableStateFlow<List<String>>(emptyList())
    /**
     * Ids selected in the current sub-step. They are always read back from the handler after a
     * toggle rather than edited here, so the handler owns the selection.
     */
    val selectedSubStepIds: StateFlow<List<String>> = _selectedSubStepIds.asStateFlow()

    // 属性生成：UI显示用的随机角色名（支持重随）
    private val _generatedRandomName = MutableStateFlow<String?>(null)
    /**
     * Set only from a handler reply that starts with generated_name: in onCharacterCreationInput.
     * clearGeneratedRandomName and resetCharacterCreationState set it back to null.
     */
    val generatedRandomName: StateFlow<String?> = _generatedRandomName.asStateFlow()

    // 角色预览面板：玩家/美宝的角色预览信息（null=无角色=创建态，非null=旁观预览态）
    private val _characterPreviewInfo = MutableStateFlow<CharacterPreviewInfo?>(null)
    /**
     * Refreshed from the handler after each ability change and by refreshCharacterPreviewInfo. It
     * is reset to null when the creation dialog closes.
     */
    val characterPreviewInfo: StateFlow<CharacterPreviewInfo?> = _characterPreviewInfo.asStateFlow()

    // Doll 预览信息
    private val _dollPreviewInfo = MutableStateFlow<CharacterPreviewInfo?>(null)
    /**
     * Written only by refreshDollPreviewInfo, which reads it from the handler on demand. Nothing
     * here refreshes it automatically.
     */
    val dollPreviewInfo: StateFlow<CharacterPreviewInfo?> = _dollPreviewInfo.asStateFlow()

    // 角色创建器两级选择器状态（用于子属性更新的独立StateFlow）
    private val _selectedRaceGroupId = MutableStateFlow("")
    /**
     * These selector mirrors are parsed from the input strings in updateCreationStateFromInput
     * before the handler sees the input, so the selectors update without waiting for the handler's
     * reply.
     */
    val selectedRaceGroupId: StateFlow<String> = _selectedRaceGroupId.asStateFlow()

    private val _selectedSubraceId = MutableStateFlow("")
    /**
     * Cleared whenever a new race group is chosen, so a subrace never outlives its group.
     */
    val selectedSubraceId: StateFlow<String> = _selectedSubraceId.asStateFlow()

    private val _selectedClassId = MutableStateFlow("")
    val selectedClassId: StateFlow<String> = _selectedClassId.asStateFlow()

    private val _selectedSubclassId = MutableStateFlow("")
    /**
     * Cleared whenever a new class is confirmed, so a subclass never outlives its class.
     */
    val selectedSubclassId: StateFlow<String> = _selectedSubclassId.asStateFlow()

    private val _selectedFeatId = MutableStateFlow("")
    val selectedFeatId: StateFlow<String> = _selectedFeatId.asStateFlow()

    /**
     * 目标系统状态. These goal flows come straight from goalSystem, without the activeDollId
     * masking used for the DnD flows above.
     */
    val currentGoals: StateFlow<List<PlayerGoal>> = goalSystem.currentGoals
    val goalProgressEvents: StateFlow<GoalProgressEvent?> = goalSystem.progressEvents
    val goalCompletionEvents: StateFlow<GoalCompletionEvent?> = goalSystem.completionEvents

    // 存档管理状态
    private val _saveSlots = MutableStateFlow<List<SaveLoadService.SaveSlot>>(emptyList())
    /**
     * List from the handler's getAllSaves. It is separate from currentSaveSlots, which merges
     * database and file saves. refreshSaveSlots and manualSave fill this one.
     */
    val saveSlots: StateFlow<List<SaveLoadService.SaveSlot>> = _saveSlots.asStateFlow()

    // 存档保存中状态（快速保存/手动保存）
    internal val _isSaving = MutableStateFlow(false)
    /**
     * True while quickSave, manualSave or exitDndModeWithMessage runs. Each of them resets it in
     * finally, even when the save throws.
     */
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // 用于在修改角色数据后触发 Flow 更新; bumping this reloads the doll
    internal val _refreshTrigger = MutableStateFlow(0)

    /**
     * 当前美宝. transformLatest drops the previous getDollById subscription on every bump and
     * re-queries (collectDollFlow), so an updated row is read back.
     */
    val doll: StateFlow<Doll?> = _refreshTrigger
        .transformLatest { collectDollFlow(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Empty until the doll loads, and empty again if the doll row disappears.
     */
    val dollName: StateFlow<String> = doll.map { it?.name ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * 用户角色名. Follows the masked playerCharacter, so it is "" outside this doll's DnD session.
     */
    val userCharacterName: StateFlow<String> = playerCharacter.map { char ->
        char?.name ?: ""
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 对话消息: messages of this doll, without those from before the last history clear
    val messages: StateFlow<List<Message>> = messageRepository.getMessagesByDollId(dollId)
        .combine(chatHistoryClearCutoff) { messageList, clearCutoff ->
            val filtered = if (clearCutoff > 0L) {
                // The comparison is strictly greater than, so a message stamped exactly at the
                // cutoff stays hidden. For example, a clear at 1000 hides a message at 1000 and
                // keeps one at 1001. A cutoff of 0 means history was never cleared, and nothing is
                // filtered.
                messageList.filter { it.timestamp > clearCutoff }
            } else {
                messageList
            }
            // The DAO gives the newest first; the chat lists them oldest first (newest at the bottom)
            filtered.reversed()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * NPC 头像 Map（驱动 MessageBubble 显示 NPC 头像）: NPC name → avatar URL, read again from
     * npcAvatarService each time the messages change.
     */
    val npcAvatars: StateFlow<Map<String, String>> = AvatarMapFlow(messages, this)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // UI 状态
    private val _isLoading = MutableStateFlow(false)
    /**
     * Busy flag shared by several paths: sendMessage, DnD handling, save loads, quick start,
     * session start and document work all write it. The idle story watcher skips a tick while it
     * is true.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _currentResponse = MutableStateFlow("")
    /**
     * Cleared at the start of each chat turn. At the end of the turn it is cleared only if the
     * turn was not cancelled.
     */
    val currentResponse: StateFlow<String> = _currentResponse.asStateFlow()

    // 正在加载 TTS 的消息 ID（null 表示未加载）
    private val _isTtsLoading = MutableStateFlow<String?>(null)
    /**
     * Id of the message being voiced. It also works as a gate: playVoice ignores every request
     * while it is non-null, so every exit path of playback must set it back to null.
     */
    val isTtsLoading: StateFlow<String?> = _isTtsLoading.asStateFlow()

    // 录音状态标志
    private val _isRecording = MutableStateFlow(false)
    /**
     * Set when the recorder starts and cleared when recording stops or fails to start.
     */
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _isProcessingVoice = MutableStateFlow(false)
    /**
     * True from the start of speech recognition until its finally block. It is cleared even when
     * login or recognition fails.
     */
    val isProcessingVoice: StateFlow<Boolean> = _isProcessingVoice.asStateFlow()

    private val _pendingImages = MutableStateFlow<List<ImageAttachment>>(emptyList())
    /**
     * Attachments waiting for the next send. sendMessage takes a snapshot and empties the list
     * before the turn, so images added during a turn go with the following message.
     */
    val pendingImages: StateFlow<List<ImageAttachment>> = _pendingImages.asStateFlow()

    /**
     * 语音设置 / 模型设置. Until the doll loads, the UI sees auto-play on, deep thinking off and
     * the hard-coded chat model.
     */
    val isVoiceAutoPlayEnabled: StateFlow<Boolean> = doll.map { it?.autoVoiceEnabled ?: true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    /**
     * The model stored on the doll. Until the doll loads it shows the same fixed default id that
     * init and normalizeChatModel use as their fallback.
     */
    val chatModel: StateFlow<String> = doll.map { it?.chatModel ?: "doubao-1-5-lite-32k-250115" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "doubao-1-5-lite-32k-250115")

    // 核心双人格模式
    private val _isCoreTierMode = MutableStateFlow(true)
    /**
     * Starts as true until initCoreTierMode sets the real value. Written only inside this class.
     */
    val isCoreTierMode: StateFlow<Boolean> = _isCoreTierMode.asStateFlow()

    // Inspiration Generation State
    private val _inspirationResult = MutableStateFlow<InspirationResult?>(null)
    /**
     * Null means no suggestions to show. clearInspirationResult resets it.
     */
    val inspirationResult: StateFlow<InspirationResult?> = _inspirationResult.asStateFlow()

    private val _isGeneratingInspiration = MutableStateFlow(false)
    val isGeneratingInspiration: StateFlow<Boolean> = _isGeneratingInspiration.asStateFlow()

    // 用户头像
    val userAvatar: StateFlow<String> = userProfilePreferences.userProfile.map { it.avatar }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // 文档处理状态
    private val _isProcessingDocument = MutableStateFlow(false)
    /**
     * True while a document is generated, modified or downloaded. The generate and modify paths
     * also set isLoading for the same span.
     */
    val isProcessingDocument: StateFlow<Boolean> = _isProcessingDocument.asStateFlow()

    // 可用模型列表
    internal val _availableModels = MutableStateFlow<List<AvailableModel>>(emptyList())
    /**
     * Filled by loadAvailableModels (backend, then cache, then a local file) or by
     * refreshAvailableModels. It stays empty when all of these fail.
     */
    val availableModels: StateFlow<List<AvailableModel>> = _availableModels.asStateFlow()

    // VIP 等级（用于解锁模型检测）
    val userVipLevel: StateFlow<Int> = userProfilePreferences.userProfile.map { it.vipLevel }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // DeepSeek 深度思考模式开关
    val isDeepThinkingEnabled: StateFlow<Boolean> = doll.map { it?.isDeepThinkingEnabled ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // 当前会话的图片使用跟踪 (用于多轮对话上下文): 上一轮是否已带图对话，用于跳过图片追问检测
    private var recentImageUsed: Boolean = false

    // 积分不足时的跳转标志
    private val _insufficientCreditsEvent = MutableStateFlow<InsufficientCreditsEvent?>(null)
    /**
     * Holds one event until consumeInsufficientCreditsEvent. A second shortfall before that
     * replaces the first.
     */
    val insufficientCreditsEvent: StateFlow<InsufficientCreditsEvent?> = _insufficientCreditsEvent.asStateFlow()

    // 错误事件（用于 SnackBar 提示）
    private val _errorEvent = MutableStateFlow<String?>(null)
    /**
     * Holds one message until consumeErrorEvent. A later error replaces an unread one.
     */
    val errorEvent: StateFlow<String?> = _errorEvent.asStateFlow()

    // 长文档回复确认弹窗状态
    private val _longResponseConfirmEvent = MutableStateFlow<LongResponseConfirmEvent?>(null)
    /**
     * Set only by sendMessage when the detector fires. The UI answers through confirmLongResponse
     * or cancelLongResponse.
     */
    val longResponseConfirmEvent: StateFlow<LongResponseConfirmEvent?> = _longResponseConfirmEvent.asStateFlow()

    // 存储待发送的用户消息（长回答确认对话框：暂存待发送的原始消息，用户确认后重试）
    private var pendingLongResponseMessage: String? = null

    // 重复输入去抖：上次处理的输入及时间
    private var lastProcessedInput: String? = null
    /**
     * Together with lastProcessedInput, this records the last creation input that was handled and
     * when. onCharacterCreationInput compares against both values.
     */
    private var lastProcessedTime: Long = 0L
    /**
     * Time window in milliseconds, paired with lastProcessedInput and lastProcessedTime; 500 means
     * half a second. 相同输入在此时间窗口内只处理一次.
     */
    private val INPUT_DEBOUNCE_MS = 500L

    // 会话与后台任务
    private var sessionInitialized: Boolean = false
    /**
     * The current send coroutine. A new sendMessage cancels it before launching its own, so only
     * the newest send runs to completion.
     */
    private var sendJob: Job? = null
    /**
     * Job that plays out the last turn's message queue. processMessageQueue replaces it, and a new
     * send cancels it before storing the user's row.
     */
    private var queueJob: Job? = null  // 队列处理任务
    /**
     * Idle-prompt loop started in init and cancelled in onCleared.
     */
    private var storyProactiveJob: Job? = null  // AI 主动反应任务

    /**
     * Only one recorder exists at a time: it is released and set to null before a new one is
     * created and when recording stops.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Only one URL player at a time: playAudioFromUrl releases the old player before creating a
     * new one.
     */
    private var mediaPlayer: MediaPlayer? = null  // 用于音频文件播放
    private var audioTrack: AudioTrack? = null  // 用于流式播放音频
    /**
     * Output file of the current recording. processVoiceInput takes it and sets the field to null,
     * so a second stop cannot process the same file again.
     */
    private var audioFile: File? = null
    /**
     * Set when recording starts. stopRecording uses it to pad very short recordings up to 500 ms.
     */
    private var recordingStartTime: Long = 0L

    /**
     * Startup work. Each block runs in its own coroutine, so none of them waits for another, and
     * the order of launch does not order their progress.
     */
    init {
        // Load available models on startup
        loadAvailableModels()

        // Detect core tier mode on startup
        viewModelScope.launch {
            // Suspends until the doll first loads, then sets the tier mode once. After that only
            // the select functions change it.
            initCoreTierMode()
        }

        // Reload the model list when the VIP level changes
        viewModelScope.launch {
            // Starts as null so the first emission does not trigger a second load on top of the
            // one above. Only a real change, such as 0 followed by 1, reloads the list.
            var lastVipLevel: Int? = null
            userVipLevel.collect { level ->
                if (lastVipLevel != null && lastVipLevel != level) {
                    loadAvailableModels()
                }
                lastVipLevel = level
            }
        }

        // VIP 到期时降级模型与深度思考
        viewModelScope.launch {
            // A fresh Ref.ObjectRef is passed in so the collector has a mutable holder that lasts
            // across emissions.
            userVipLevel.collect(ChatVipLevelCollector(Ref.ObjectRef(), this@ChatViewModel))
        }

        viewModelScope.launch {
            // Waits for the first non-null doll. The elvis return is there only because filter
            // does not narrow the type.
            val currentDoll = doll.filter { it != null }.first() ?: return@launch

            // Lock core chat models for free users — fallback to the first free model
            if (userVipLevel.value == 0) {
                // Free users only. A doll whose model is not in the free list, or that has deep
                // thinking on, is rewritten to the first free model with deep thinking off. For
                // example, free models [a, b] and a doll on c switch to a. The list is read at
                // this moment, so if it has not loaded yet it is empty and the fixed default id is
                // used.
                val freeModels = _availableModels.value
                    .filter { it.minVipLevel == 0 }
                    .map { it.modelId }

                val needsFallback = currentDoll.isDeepThinkingEnabled ||
                    !freeModels.contains(currentDoll.chatModel)

                if (needsFallback) {
                    val fallbackModel = freeModels.firstOrNull()
                        ?: "doubao-1-5-lite-32k-250115"
                    dollRepository.updateDoll(
                        currentDoll.copy(
                            chatModel = fallbackModel,
                            isDeepThinkingEnabled = false,
                            updatedAt = System.currentTimeMillis()
                        )
                    )
                    // Bumping the trigger makes the doll flow query again, so the UI sees the
                    // rewritten row.
                    _refreshTrigger.value++
                }
            }

            try {
                // Failures are only logged, so the greeting check below still runs.
                emotionService.checkAndUpdateEmotion(dollId)
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Failed to check emotion on init: " + e.message)
            }

            // Greets only when both the visible list and the stored count are empty, and not in
            // story mode. messages.value may still be its initial empty list here, which is why
            // the stored count is checked too. A doll whose history was cleared still has stored
            // rows, so it gets no greeting.
            if (messages.value.isEmpty()) {
                if (isNewDoll() && !isDndMode.value) {
                    ensureSessionStartIfNeeded()
                }
            }
        }

        viewModelScope.launch {
            // Remembers whether the previous emission was an active game. This way the save-slot
            // dialog opens only on the change out of a game, not at startup.
            var wasDndMode = false
            combine(isDndMode, playerCharacter, currentStory) { isDnd, char, story ->
                Triple(isDnd, char, story)
            }.collect { (isDnd, char, story) ->
                if (isDnd && char != null && story != null) {
                    // While a game is loaded, the creation dialog follows the handler's step:
                    // shown with that step while one exists, hidden otherwise.
                    creationStep.value?.let { step ->
                        _currentCreationStep.value = step
                        _showCharacterCreationDialog.value = true
                    } ?: run {
                        _showCharacterCreationDialog.value = false
                    }
                    wasDndMode = true
                } else if (wasDndMode) {
                    wasDndMode = false
                    // Leaving a game (the mode is off, or the character or story is gone) opens
                    // the save-slot dialog and reloads both save lists.
                    _showSaveSlotDialog.value = true
                    refreshSaveSlots()
                    refreshSaveSlotList()  // the dialog lists currentSaveSlots
                }
            }
        }

        // 自动进入故事模式时通知 doll
        viewModelScope.launch {
            // StoryModeCombiner and StoryModeCollector receive the same three flows as the watcher
            // above. The BooleanRef gives the collector its own flag that lasts across emissions.
            combine(isDndMode, playerCharacter, currentStory, StoryModeCombiner()::invoke)
                .collect(StoryModeCollector(Ref.BooleanRef(), this@ChatViewModel))
        }

        // 监听创建步骤变化，自动显示/关闭对应对话框
        viewModelScope.launch {
            // Runs alongside the game-state watcher above. Both of them can set the creation
            // dialog's visibility.
            creationStep.collect(CreationStepCollector(this@ChatViewModel))
        }

        // Each new sub-step request clears the previous selection.
        viewModelScope.launch {
            dndChatHandler.subStepRequest.collect(SubStepRequestCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            dndChatHandler.subStepPool.collect(SubStepPoolCollector(this@ChatViewModel))
        }

        // Watch for doll preview changes
        viewModelScope.launch {
            // This collector and the one below both watch dollPreviewVersion. Here, each bump
            // reloads the doll only while the creation dialog is open.
            dndChatHandler.dollPreviewVersion.collect {
                // Reload the doll while the creation dialog is open
                if (_showCharacterCreationDialog.value) {
                    _refreshTrigger.value++
                }
            }
        }
        viewModelScope.launch {
            dndChatHandler.dollPreviewVersion.collect(DollPreviewCollector(this@ChatViewModel))
        }

        // Start story proactive trigger watcher
        startStoryProactiveWatcher()
    }

    /**
     * Reads the handler's flag at the moment of the call. It is not a flow, so the UI must call it
     * again to see a change.
     */
    fun isDollCreation(): Boolean = dndChatHandler.isDollCreation

    /**
     * Writes the flag into the doll row, and isVoiceAutoPlayEnabled follows through the doll flow.
     * Does nothing if the doll has not loaded yet.
     */
    fun setVoiceAutoPlayEnabled(enabled: Boolean) {
        viewModelScope.launch {
            doll.value?.let { currentDoll ->
                dollRepository.updateDoll(currentDoll.copy(
                    updatedAt = System.currentTimeMillis(),
                    autoVoiceEnabled = enabled
                ))
            }
        }
    }

    private suspend fun initCoreTierMode() {
        val currentDoll = doll.filterNotNull().first()
        // Any mode other than specific_model, including an unset one, counts as core tier.
        _isCoreTierMode.value = currentDoll.modelSelectMode != "specific_model"
    }

    /**
     * Normalizes the name, then stores it on the doll together with core_tier or specific_model.
     * The mode is read before the launch, so a select function that changes _isCoreTierMode just
     * before calling this has its new mode stored.
     */
    fun setChatModel(model: String) {
        val normalized = normalizeChatModel(model)
        val modeValue = if (_isCoreTierMode.value) "core_tier" else "specific_model"
        viewModelScope.launch {
            val currentDoll = doll.value ?: return@launch
            dollRepository.updateDoll(currentDoll.copy(
                updatedAt = System.currentTimeMillis(),
                chatModel = normalized,
                modelSelectMode = modeValue
            ))
            val refreshed = dollRepository.getDollById(currentDoll.id).first()
        }
    }

    /** Returns the fixed model name used for API routing */
    internal fun resolveApiModel(): String {
        // Every request sends this fixed name as its model. The user's choice travels separately
        // as preferredModel.
        return "qwen3.5-flash"
    }

    /** Returns the model to use for chat request */
    private fun resolvePreferredModel(): String? {
        // Core tier sends no model; otherwise the user-selected model is sent
        return if (_isCoreTierMode.value) null else chatModel.value
    }

    /**
     * Stores the flag on the doll row. Does nothing before the doll loads.
     */
    fun setDeepThinkingEnabled(enabled: Boolean) {
        viewModelScope.launch {
            doll.value?.let { currentDoll ->
                dollRepository.updateDoll(currentDoll.copy(
                    updatedAt = System.currentTimeMillis(),
                    isDeepThinkingEnabled = enabled
                ))
            }
        }
    }

    /**
     * 核心选择权限：试用及以上等级都可打开核心选择器；选择器里的各模型再按 minVipLevel 单独加锁。
     * So the current chat model never blocks opening it.
     */
    fun canUseCoreTier(chatModel: String): Boolean = true

    /**
     * 深度思考权限：月度及以上等级（正式会员，vipLevel >= 1）。
     */
    fun canUseDeepThinking(vipLevel: Int): Boolean = vipLevel >= 1

    /**
     * One-shot events are consumed by writing null, so the same value is not delivered again when
     * the screen collects the flow again.
     */
    fun consumeInsufficientCreditsEvent() {
        _insufficientCreditsEvent.value = null
    }

    fun consumeErrorEvent() {
        _errorEvent.value = null
    }

    fun consumeLongResponseConfirmEvent() {
        _longResponseConfirmEvent.value = null
    }

    /**
     * 刷新 Doll 数据
     * 通过触发 Flow 重新发射来让 UI 自动更新
     */
    fun refreshDollData() {
        // Bumping _refreshTrigger in the middle is what makes the doll flow query again and the UI
        // update. Errors are only logged.
        viewModelScope.launch {
            try {
                // 从数据库重新获取并触发 Flow 更新
                this@ChatViewModel.dollRepository.getDollById(this@ChatViewModel.dollId).first()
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
        // Counts stored rows, so messages hidden by a history clear still count and such a doll is
        // not treated as new.
        return this.messageRepository.getMessageCountByDollId(this.dollId) == 0
    }

    /**
     * Cancels the queue and idle loops and frees the audio resources. The handler's startup phase
     * is cancelled only if this doll owns it, because the handler is shared with other screens.
     */
    override fun onCleared() {
        // 取消所有协程
        queueJob?.cancel()
        storyProactiveJob?.cancel()
        // 清理 MediaRecorder 资源
        releaseRecorder()
        stopVoicePlayback()
        // Cancel startup phase if in progress
        if (dndChatHandler.activeDollId.value == dollId && dndChatHandler.creationStep.value != null) {
            dndChatHandler.cancelStartupPhase()
        }
        super.onCleared()
    }
    /** 静默存档 */
    fun autoCombatSave(){
        // Save errors are only logged, so a failed auto-save never interrupts combat.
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
            // The reference is cleared even when stopping fails, so the next playback creates a
            // new track.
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
            // Cleared after release so that playAudioFromUrl does not release the same player
            // again.
            mediaPlayer = null
        }
        // 清除 TTS loading 状态
        _isTtsLoading.value = null
    }
    private fun releaseRecorder() {
        // stop throws when the recorder never started or captured nothing. That is ignored so
        // release still runs.
        try { mediaRecorder?.stop() } catch (_: Exception) {}
        mediaRecorder?.release()
        mediaRecorder = null
    }

    /**
     * Any failure during setup releases the recorder, shows a friendly message and leaves
     * isRecording false.
     */
    fun startRecording(cacheDir: java.io.File) {
        viewModelScope.launch {
            try {
                releaseRecorder()
                // Reuses one fixed file name in the cache and deletes the old file first, so only
                // the latest recording is kept.
                audioFile = java.io.File(cacheDir, "recording.m4a").also { it.delete() }
                // The constructor that takes a Context exists from API 31 (S). Older releases use
                // the deprecated constructor with no arguments.
                val recorder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    android.media.MediaRecorder(context)
                } else {
                    @Suppress("DEPRECATION")
                    android.media.MediaRecorder()
                }
                mediaRecorder = recorder
                // MediaRecorder needs this order: source, output format, encoder, file, then
                // prepare and start. Calling them out of order throws IllegalStateException, which
                // the catch below turns into a toast.
                recorder.apply {
                    setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                    setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(audioFile?.absolutePath)
                    prepare()
                    start()
                }
                recordingStartTime = System.currentTimeMillis()
                _isRecording.value = true
                showToast("正在录音...")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Failed to start recording", e)
                releaseRecorder()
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
                // Pads short recordings. For example, a stop at 200 ms waits another 300 ms, so
                // the recorder always runs at least 500 ms before stop.
                if (elapsedTime < 500) {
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
                // Runs whether or not stop succeeded. processVoiceInput skips a file that is
                // missing or empty.
                processVoiceInput()
            }
        }
    }

    private fun processVoiceInput() {
        // Takes the file and clears the field at once, so each recording is processed at most
        // once.
        val audioFile = this.audioFile ?: return
        this.audioFile = null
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

                // Without a token the speech-to-text call is skipped. The finally block still
                // clears the processing flag.
                if (authToken.isNullOrBlank()) {
                    showToast("Please log in before using voice input.")
                    return@launch
                }

                val sttText = ttsRepository.speechToText(audioFile)

                if (!sttText.isNullOrBlank()) {
                    recordVoiceChatAction()
                    // Recognized text goes through the normal send path, so it gets the same
                    // length cap, long-response check and DnD routing as typed text.
                    sendMessage(sttText)
                } else {
                    showToast("未能识别语音内容")
                }
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "Speech to text failed", e)
                showToast("语音识别失败")
            } finally {
                _isProcessingVoice.value = false
            }
        }
    }

    internal fun showToast(message: String) {
        // Captures the application context. A Toast must be shown on the main thread, which is why
        // the Main dispatcher is used.
        val ctx = context
        viewModelScope.launch(Dispatchers.Main) {
            android.widget.Toast.makeText(ctx, message, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Merges an added personality, likes or dislikes memory into the doll and tells the user.
     */
    private fun handleMemoryActionSync(dollId: String, memoryAction: MemoryAction) {
        // Only add actions in the three listed categories, with non-blank content, are applied.
        // Everything else is dropped silently.
        if (memoryAction.action != "add") return
        val supportedCategories = setOf("personality", "likes", "dislikes")
        if (memoryAction.category !in supportedCategories) return
        if (memoryAction.content.isBlank()) return

        viewModelScope.launch {
            try {
                // Reads the current row rather than doll.value, so the merge starts from the
                // latest stored field.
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
                dollRepository.updateDoll(updatedDoll)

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
     * Joins with the separator already in use: text that contains a comma gets a full-width comma,
     * otherwise an enumeration mark. For example, cats，dogs plus birds gives cats，dogs，birds, and
     * cats plus dogs gives cats、dogs. A blank value on either side returns the other side
     * unchanged.
     */
    private fun mergeFieldValue(existing: String, addition: String): String =
        when {
            existing.isBlank() -> addition
            addition.isBlank() -> existing
            else -> {
                val separator = if (existing.contains(",") || existing.contains("，")) "，" else "、"
                "$existing$separator$addition"
            }
        }

    /**
     * 语音对话记录
     */
    private fun recordVoiceChatAction() {
        // No session, or a userId of -1, records nothing. Errors are swallowed so that the voice
        // message is still sent.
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

    private fun recordInteractDollAction() {
        viewModelScope.launch {
            try {
                // Recorded with the doll id as its only extra data. Failures never reach the chat.
                val session = loadAuthSession() ?: return@launch
                if (session.userId != -1) {
                    taskRepository.recordAction(session.userId, ActionType.INTERACT_DOLL, mapOf("dollId" to dollId))
                }
            } catch (e: Exception) {
                // 忽略错误
            }
        }
    }
    
    fun playVoice(message: Message) {
        // Any clip that is still loading blocks every new request, not just repeat taps on the
        // same message.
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
                
                val doll = doll.value
                // Uses the doll's voice when set, otherwise a fixed default voice id.
                val voiceId = doll?.voice ?: "XB0fDUnXU5powFXDhCwa"
                
                // Asks for audio of the message text. The result carries a URL that is streamed by
                // MediaPlayer, not raw bytes.
                val result = ttsRepository.generateTts(message.content, voiceId)
                if (result.isSuccess) {
                    val audioData = result.getOrNull()
                    val audioUrl = audioData?.audioUrl
                    if (audioUrl.isNullOrBlank()) {
                        showToast("语音数据为空")
                        _isTtsLoading.value = null
                        return@launch
                    }
                    
                    // The loading id stays set after this call. The player's completion or error
                    // listener clears it, or the catch in playAudioFromUrl does if setup fails.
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
                while (offset < pcmData.size && isActive) {
                    val remaining = pcmData.size - offset
                    val bytesToWrite = minOf(minBufferSize, remaining)
                    track.write(pcmData, offset, bytesToWrite)
                    offset += bytesToWrite
                }
                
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
                // Releases the previous player before creating a new one, so two clips never play
                // at once.
                if (oldPlayer.isPlaying) {
                    oldPlayer.stop()
                }
                oldPlayer.release()
            } catch (e: Exception) {
                android.util.Log.w("ChatViewModel", "释放旧MediaPlayer时出错: ${e.message}")
            }
        }
        mediaPlayer = null
        
        // createdPlayer keeps a handle even if setup throws before mediaPlayer is assigned, so the
        // catch can still release it.
        var createdPlayer: MediaPlayer? = null
        try {
            mediaPlayer = android.media.MediaPlayer().also { createdPlayer = it }.apply {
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
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // Prepares in the background, and the prepared listener starts playback, so
                // buffering a URL never blocks the main thread.
                prepareAsync() // 使用异步准备
            }
        } catch (e: Exception) {
            android.util.Log.e("ChatViewModel", "播放音频URL失败: ${e.message}", e)
            createdPlayer?.release()
            showToast("语音播放失败")
            _isTtsLoading.value = null
        }
    }

    /**
     * 从消息文本检测文档生成请求
     * - 检测关键词：Word、文档、报告等 / Excel、表格、Sheet等
     * - 返回请求类型，如果无请求则返回 null
     */
    private fun detectDocumentRequest(content: String): DocumentRequestType? {
        // Needs both a document keyword and an action keyword, matched as substrings of the
        // lowercased text. WORD is tested first. For example, 给我做个表格 contains 表格 and 做, so it
        // gives EXCEL, while 报告 alone has no action word and gives null.
        val lowerContent = content.lowercase()
        val hasWord = lowerContent.contains("word") || lowerContent.contains("文档") || lowerContent.contains("报告")
        val hasExcel = lowerContent.contains("excel") || lowerContent.contains("表格") || lowerContent.contains("sheet") || lowerContent.contains("xlsx")
        val hasGenerateIntent = lowerContent.contains("生成") || lowerContent.contains("写") || lowerContent.contains("创建") || lowerContent.contains("发") || lowerContent.contains("给") || lowerContent.contains("做")

        return when {
            hasWord && hasGenerateIntent -> DocumentRequestType.WORD
            hasExcel && hasGenerateIntent -> DocumentRequestType.EXCEL
            else -> null
        }
    }
    /**
     * Entry point for typed, voice and button text. The order matters: cap the length, possibly
     * stop for confirmation, cancel the previous send, store the user row, then route to a DnD
     * command, the story or creation path, a credit check, document generation, or a model turn
     * under turnMutex.
     */
    fun sendMessage(content: String, isConfirmedLongResponse: Boolean = false) {
        // Blank text is allowed only when images are pending, which is an image-only send.
        if (content.isBlank() && _pendingImages.value.isEmpty()) return
        val content = if (content.length > MAX_MESSAGE_LENGTH) {
            content.take(MAX_MESSAGE_LENGTH)
        } else content
        // 要求很长的回复时先确认，确认后以 isConfirmedLongResponse = true 再发
        if (!isConfirmedLongResponse) LongResponseDetector.detect(content)?.let {
            // Returns before any job starts, so nothing is stored until confirmLongResponse
            // resends the same text with the flag set.
            pendingLongResponseMessage = content
            _longResponseConfirmEvent.value = LongResponseConfirmEvent(it, content)
            return
        }
        // 取消前一个发送任务
        sendJob?.cancel()
        sendJob = null
        // Cancelling the earlier send stops it at its next suspension point. If it was inside
        // turnMutex, withLock releases the lock as it unwinds, so this send can enter.
        sendJob = viewModelScope.launch {
            // The send is dropped silently when the doll has not loaded yet.
            val doll = doll.value ?: return@launch
            val authSession = loadAuthSession()
            if (authSession == null) {
                // Without a login the user sees this reply and no user row is stored.
                postAssistantMessage("Please log in first.")
                return@launch
            }
            // 清理上一条消息的队列 Job
            queueJob?.cancel()
            // Stops the previous turn's queued follow-ups before this message is stored, so they
            // do not show up after the new question.
            queueJob = null
            // DND 创建指令不在此保存
            if (!isDndCreationCommand(content) && content.isNotBlank()) {
                // In story mode the user row is named after the player character, falling back to
                // 我 when there is none.
                val userName = if (isDndMode.value) userCharacterName.value.ifEmpty { "我" } else "我"
                messageRepository.insertMessage(
                    Message(
                        dollId = dollId,
                        isUser = true,
                        content = content,
                        senderName = userName
                    )
                )
            }
            // Set before the DnD check, so the UI shows progress during slow handler commands too.
            _isLoading.value = true
            // ========== DND 意图检测 ==========
            val (handled, dndResponses) = dndChatHandler.checkDndIntent(content, dollId)
            // The handler answered the command in full: its messages are stored, and no model call
            // or credit check happens.
            if (handled && dndResponses != null) {
                // 命中 DND 指令：保存 DND 回复，不调用 Pet Dialog
                _isLoading.value = false
                for (msg in dndResponses) { messageRepository.insertMessage(msg) }
                return@launch
            }
            // DND 模式或创建流程中的消息 → 交给 DND 处理，不走 Pet Dialog
            // 防漏判：creationStep 存在时，任何消息都走 DND 处理（防止步骤中被当作普通聊天）
            val inCreationStep = creationStep.value != null
            // Handled without responses, story mode, or an open creation step all take the DnD
            // path, which clears isLoading itself.
            if (handled || isDndMode.value || inCreationStep) {
                isDndCreationCommand(content)
                handleDndModeMessageInternal(content)
                return@launch
            }
            // ========== VCoin 余额校验 ==========
            val currentProfile = userProfilePreferences.userProfile.first()
            // A missing profile counts as a balance of 0. The balance is read once and not
            // reserved.
            val currentVCoin = currentProfile?.vCoin ?: 0f
            val estimatedCost = VCoinCalculator.estimateCost(content)
            // For example, a balance of 0.5 against an estimate of 1 raises the event and stops.
            // Nothing is sent to the model.
            if (currentVCoin < estimatedCost) {
                _isLoading.value = false
                _insufficientCreditsEvent.value = InsufficientCreditsEvent(currentVCoin, estimatedCost)
                return@launch
            }
            // ========== 文档生成请求 ==========
            val docRequest = if (!isDndMode.value) detectDocumentRequest(content) else null
            // Document requests skip the model turn. The generator posts its own progress rows and
            // clears isLoading, which is still true from above.
            if (docRequest != null) {
                when (docRequest) {
                    DocumentRequestType.WORD -> generateWordDocument(content, "")
                    DocumentRequestType.EXCEL -> generateExcelDocument(content, "")
                }
                return@launch
            }
            // 会话未开始时，在发消息前先触发一次开始
            ensureSessionStartIfNeeded()
            // Task records run in their own coroutines, so a slow or failing record does not delay
            // the reply.
            viewModelScope.launch { recordSendMessageAction() }
            recordInteractDollAction()
            // 取当前待发图片列表，发后清空
            val currentPending = _pendingImages.value.toList()
            if (currentPending.isNotEmpty()) {
                _pendingImages.value = emptyList()
            }
            val hasImages = currentPending.isNotEmpty()
            if (hasImages) {
                // A new image resets the flag. It is set again once the image turn returns.
                recentImageUsed = false
            }
            // 追问检测（仅在本条消息无新图且上一轮未带图时启用）
            val followUpBase64: String? = if (hasImages || recentImageUsed) {
                null
            } else {
                // Resends the newest stored image only if its file still exists and the text seems
                // to be about it. For example, newest-first [text, image, text, text, text] gives
                // index 1, inside 0..2, so any wording qualifies; at index 4 only words such as 这个
                // or 图片 qualify. Any failure gives a plain text turn.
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
                            // The DAO gives them oldest first; the distance below counts from the latest.
                            val recentMessages = messageRepository.getRecentMessagesByDollId(dollId, 5).asReversed()
                            // The value is -1 when none of the last five messages is an image;
                            // then only a keyword can make the text qualify.
                            val imagePosition = recentMessages.indexOfFirst { it.messageType == MessageType.IMAGE }
                            val contentRefersNearbyImage =
                                imagePosition in 0..MAX_RECENT_IMAGE_DISTANCE_FROM_LATEST ||
                                    listOf("什么", "哪", "怎么", "为什么", "这个", "那个", "图片", "图里", "图中", "照片").any(content::contains)
                            if (!contentRefersNearbyImage) {
                                null
                            } else {
                                Base64.encodeToString(prevFile.readBytes(), Base64.NO_WRAP)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Image follow-up detection failed", e)
                    null
                }
            }
            _isLoading.value = true
            // turnMutex 串行化一轮对话
            _currentResponse.value = ""
            // Everything from storing the image rows to posting the reply runs under the lock, so
            // a session-start greeting or a history reset cannot interleave with this turn.
            turnMutex.withLock {
            try {
                // 本轮附带的图片各存一条图片消息
                if (hasImages) {
                    // Each image becomes its own row with its cached path. Follow-up detection and
                    // the request_image fallback later read these paths back.
                    for (img in currentPending) {
                        messageRepository.insertMessage(
                            Message(
                                dollId = dollId,
                                isUser = true,
                                content = "[图片]",
                                messageType = MessageType.IMAGE,
                                localFilePath = img.localPath
                            )
                        )
                    }
                }
                // Null in core tier mode, otherwise the doll's stored model, sent as
                // preferredModel next to the fixed API model.
                val selectedModel = resolvePreferredModel()
                val petDialogOutput = when {
                    hasImages -> {
                        val base64List = currentPending.map { it.base64 }
                        val result = petDialogManager.runMultiImageTurn(
                            doll = doll,
                            userText = content,
                            base64Images = base64List,
                            model = resolveApiModel(),
                            username = authSession.username,
                            password = authSession.password,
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
                                userText = content,
                                base64Image = followUpBase64,
                                model = resolveApiModel(),
                                username = authSession.username,
                                password = authSession.password,
                                preferredModel = selectedModel
                            )
                            // 标记本轮已带图对话
                            recentImageUsed = true
                            result
                        } catch (e: Exception) {
                            // A failed image follow-up falls back to a plain text turn. The flag
                            // is still set, so the next message does not try the image again.
                            Log.w(TAG, "runImageFollowUpTurn failed, fallback to text", e)
                            val result = petDialogManager.runTurn(
                                doll = doll,
                                triggerType = "user",
                                payload = JSONObject().put("text", content),
                                model = resolveApiModel(),
                                username = authSession.username,
                                password = authSession.password,
                                preferredModel = selectedModel
                            )
                            recentImageUsed = true
                            result
                        }
                    }
                    else -> {
                        petDialogManager.runTurn(
                            doll = doll,
                            triggerType = "user",
                            payload = JSONObject().put("text", content),
                            model = resolveApiModel(),
                            username = authSession.username,
                            password = authSession.password,
                            preferredModel = selectedModel
                        )
                    }
                }
                // Marks the session as started, so a later ensureSessionStartIfNeeded skips its
                // greeting.
                sessionInitialized = true
                // If the reply asked for images and a vision turn succeeded, that turn's reply
                // replaces this one. Otherwise this reply is posted.
                if (!handleRequestImages(petDialogOutput, doll, authSession, content)) {
                    postAssistantMessage(petDialogOutput.response)
                }
                // The queue and memory steps each launch their own coroutines and return at once,
                // so they do not hold the lock.
                processMessageQueue(petDialogOutput)
                handleMemoryActionSync(dollId, petDialogOutput.memoryAction)
                // These steps run on viewModelScope, outside the lock and sendJob, so they outlive
                // a later send's cancellation and do not delay the next turn. Intimacy and emotion
                // run one after the other: each writes the whole doll back, so in parallel one
                // could overwrite the other's value.
                viewModelScope.launch { addSendMessageIntimacy(); updateSendMessageEmotion(petDialogOutput) }
                viewModelScope.launch { triggerDialogAnimation(petDialogOutput) }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled send stops quietly instead of showing a network
                // error.
                throw e
            } catch (e: Exception) {
                // Turns the failure into a snackbar message through errorEvent. No assistant row
                // is written.
                handleError(e)
            } finally {
                // A send cancelled by the next one leaves the flags to that turn.
                if (isActive) { _isLoading.value = false; _currentResponse.value = "" }
            }
            }
        }
    }
    /**
     * 处理 request_image：当 AI 请求查看图片时，
     * 从 registry 或 DB 加载图片，发起多图视觉请求并发布回复。
     */
    private suspend fun handleRequestImages(
        output: PetTurnOutput,
        doll: Doll,
        session: AuthSession,
        userText: String
    ): Boolean {
        // Returns true only when a vision follow-up posted its own reply. The caller then does not
        // post the original response.
        val requestedIds = output.requestImageIds
        if (requestedIds.isEmpty()) return false

        Log.d("ChatViewModel", "AI requested images: $requestedIds")

        // 从 registry 中加载每张图片
        val images = mutableListOf<String>()
        for (imgId in requestedIds) {
            // Ids that the manager cannot resolve are skipped, and the resolved images are sent
            // together.
            val imageBase64 = petDialogManager.getImageBase64(doll.id, imgId)
            if (imageBase64 != null) {
                images.add(imageBase64)
                Log.d("ChatViewModel", "Resolved image $imgId from registry")
            } else {
                Log.w("ChatViewModel", "Image $imgId not found in registry")
            }
        }

        // 如果没解析到图片，尝试从 DB 取最近有图片的消息
        if (images.isEmpty()) {
            try {
                // The fallback uses only the newest stored image whose file still exists, whatever
                // ids were asked for.
                val recentMsgs = messageRepository.getRecentImageMessages(dollId, 5)
                for (msg in recentMsgs) {
                    val imgPath = msg.localFilePath ?: continue
                    val imgFile = File(imgPath)
                    if (imgFile.exists()) {
                        val bytes = imgFile.readBytes()
                        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        images.add(base64)
                        Log.d("ChatViewModel", "Loaded recent image as fallback")
                        break // 只取最近一张
                    }
                }
            } catch (e: Exception) {
                Log.w("ChatViewModel", "Failed to load recent image fallback", e)
            }
        }

        if (images.isEmpty()) {
            Log.w("ChatViewModel", "No images resolved for request_image, keeping original response")
            return false
        }

        // 调用视觉模型处理多图并发布回复
        try {
            Log.d("ChatViewModel", "Sending follow-up with ${images.size} images to vision model")
            val runtimeModel = resolveApiModel()
            // Uses the same user text as the turn that asked, now with the images attached.
            val finalOutput = petDialogManager.runMultiImageTurn(
                doll, userText, images, runtimeModel, session.username, session.password, resolvePreferredModel()
            )
            postAssistantMessage(finalOutput.response)
            processMessageQueue(finalOutput)
            handleMemoryActionSync(dollId, finalOutput.memoryAction)
            // 最终输出也可能再次请求图片
            handleRequestImages(finalOutput, doll, session, userText)
            return true
        } catch (e: Exception) {
            Log.w("ChatViewModel", "request_image follow-up failed, keeping original response", e)
            return false
        }
    }

    /** 确认发送长回答 */
    fun confirmLongResponse() {
        // Takes and clears the held text first, so a double tap resends only once.
        val pendingText = pendingLongResponseMessage ?: return
        pendingLongResponseMessage = null
        sendMessage(pendingText, isConfirmedLongResponse = true)
    }

    /** 取消发送长回答 */
    fun cancelLongResponse() {
        pendingLongResponseMessage = null
        // Also clears the dialog event. confirmLongResponse leaves the event for the UI to
        // consume.
        consumeLongResponseConfirmEvent()
    }

    /** 判断消息是否为 DND 创建流程的命令/输入 */
    private fun isDndCreationCommand(content: String): Boolean {
        // Exact ids and prefixes of the creation and save-flow buttons. A match stops sendMessage
        // from storing the text as a user row, and in handleDndModeMessageInternal it means no
        // story event is logged and no option message is confirmed. Plain words such as power,
        // love or retry match as well, so typing exactly one of them is treated as a button.
        return content == "confirm_dnd" || content == "cancel_dnd" ||
            content == "new_story" || content == "quick_start" ||
            content == "back_to_save_slot" || content.startsWith("load_save_") ||
            content == "refresh_seeds" || content.startsWith("select_seed_") ||
            content.startsWith("select_race_group:") || content.startsWith("confirm_race_") ||
            content.startsWith("view_race_") || content == "random_race" ||
            content == "refresh_races" || content.startsWith("select_subrace:") ||
            content == "confirm_subrace" || content == "skip_subrace" ||
            content.startsWith("confirm_class_") || content.startsWith("view_class_") ||
            content == "random_class" || content == "refresh_classes" ||
            content.startsWith("select_subclass:") || content == "confirm_subclass" ||
            content == "skip_subclass" ||
            content.startsWith("confirm_bg_") || content.startsWith("view_bg_") ||
            content == "random_bg" || content == "refresh_bgs" ||
            content.startsWith("select_feat:") || content == "confirm_feat" ||
            content == "skip_feat" || content == "next_step" ||
            content.startsWith("random_name:") || content.startsWith("name:") ||
            content.startsWith("inc_") || content.startsWith("dec_") ||
            content.startsWith("adjust_") || content == "quick_create" ||
            content == "confirm_character" || content == "role_partner" ||
            content == "role_observer" || content == "role_dm" ||
            content == "role_villain" || content == "doll_confirm" ||
            content == "doll_reroll" || content == "doll_design" || content == "doll_random" ||
            content == "confirm_doll" || content == "refresh_doll" || content == "doll_preview_back" ||
            content.startsWith("increase_doll_") || content.startsWith("decrease_doll_") ||
            content == "confirm_doll_preview" ||
            content.startsWith("doll_race_") ||
            content == "doll_random_race" ||
            content == "skip_goal" || content == "set_custom_goal" ||
            content == "power" || content == "empire" || content == "love" ||
            content == "confirm_start" || content == "cancel_start" ||
            content == "prev_step" || content == "go_back" || content == "retry" ||
            content == "save_and_exit" || content == "discard_and_exit" || content == "cancel_exit" ||
            content == "confirm_exit_creation" ||
            content == "select_fantasy" || content == "select_mystery" ||
            content == "select_wuxia" || content == "select_scifi"
    }

    fun handleDndModeMessage(content: String) {
        // Public entry for the UI. sendMessage reaches the same internal path.
        handleDndModeMessageInternal(content)
    }
    /**
     * 处理D&D模式消息
     *
     * @param content 用户输入或选项标题
     */
    internal fun handleDndModeMessageInternal(content: String) {
        viewModelScope.launch {
            // The outer finally clears isLoading on every exit, including the early return after
            // an error.
            _isLoading.value = true
            try {
                try {
                    // 1. 处理用户输入
                    lastStoryUserInputTime = System.currentTimeMillis()
                    // 检测是否为临时操作命令
                    val isDiceRolling = isDndCreationCommand(content)
                    // Broader than isDndCreationCommand: any confirm_, select_, role_, doll_ or
                    // refresh_ prefix also counts, so such clicks never confirm an option message.
                    val isCreationCommand = isDiceRolling || content.startsWith("confirm_") ||
                        content.startsWith("select_") || content.startsWith("role_") ||
                        content.startsWith("doll_") || content.startsWith("refresh_") ||
                        content == "prev_step" || content == "retry"

                    val isInCreationFlowForUser = creationStep.value != null

                    // 创建流程中的选项点击或自由文本：确认带选项的AI消息
                    if (!isCreationCommand && isInCreationFlowForUser) {
                        // In a creation step, typed text or an option title answers the latest
                        // unconfirmed doll message that has actions, and the chosen text is
                        // recorded on that message.
                        val lastOptionMessage = messageRepository.getLastUnconfirmedDollMessageWithActions(dollId)
                        if (lastOptionMessage != null) {
                            messageRepository.confirmMessage(lastOptionMessage.id, content)
                        }
                    }

                    // The handler replies with messages to store. They are stored here in order
                    // rather than by the handler.
                    val userResponses = dndChatHandler.handleUserInput(content, dollId)

                    // 处理返回的AI回复（包括积分不足情况）
                    userResponses.forEach { msg ->
                        // 检查是否是积分不足通知
                        if (msg.content == "INSUFFICIENT_VCOIN_MARKER") {
                            // The handler signals missing credit with this marker message. It
                            // becomes an event with a fixed required amount of 5 and is not
                            // stored.
                            val userProfile = userProfilePreferences.userProfile.first()
                            val currentVCoin = userProfile?.vCoin ?: 0.0f
                            _insufficientCreditsEvent.value = InsufficientCreditsEvent(
                                currentBalance = currentVCoin,
                                requiredAmount = 5.0f,
                                message = "故事模式需要消耗V币，请充值后继续"
                            )
                            // Skips only the marker. Later messages in the list are still stored.
                            return@forEach
                        }
                        messageRepository.insertMessage(msg)
                    }

                    // 等待挂起的掷骰AI回复
                    val pendingAiResponses = dndChatHandler.awaitPendingDiceAiResponse()
                    // A dice roll may leave an AI reply still in progress. Waiting here stores it
                    // in this same call, after the user's messages.
                    if (pendingAiResponses.isNotEmpty()) {
                        pendingAiResponses.forEach { msg ->
                            messageRepository.insertMessage(msg)
                        }
                    }

                    // 写入故事事件（D&D 对话模式）
                    if (!isDiceRolling) {
                        // Keeps the story log for the model: the user's text first, then each
                        // non-blank narration reply that is neither the credit marker nor a
                        // warning starting with ⚠️. Commands are not logged.
                        try {
                            petDialogManager.appendStoryEvent(
                                dollId = dollId,
                                role = "user",
                                content = content
                            )
                            val allResponses = userResponses + pendingAiResponses
                            allResponses.forEach { msg ->
                                if (msg.content != "INSUFFICIENT_VCOIN_MARKER" &&
                                    msg.messageType == MessageType.NARRATION &&
                                    msg.content.isNotBlank() &&
                                    !msg.content.startsWith("⚠️")) {
                                    petDialogManager.appendStoryEvent(
                                        dollId = dollId,
                                        role = "assistant",
                                        content = msg.content
                                    )
                                }
                            }
                        } catch (_: Exception) {
                            // 写入失败不影响主流程
                        }
                    }
                } catch (e: Exception) {
                    // Any failure above posts one generic reply and skips the task record.
                    Log.e("ChatViewModel", "DND mode error", e)
                    postAssistantMessage("故事模式处理出错，请重试。")
                    return@launch
                }

                try {
                    val authSession = loadAuthSession()
                    if (authSession != null && authSession.userId != -1) {
                        // The task record is made only after a successful turn, with mode dnd. Its
                        // errors are ignored.
                        taskRepository.recordAction(authSession.userId, ActionType.CHAT, mapOf("dollId" to dollId, "mode" to "dnd"))
                    }
                } catch (_: Exception) {
                    // 非关键路径
                }
            } finally {
                _isLoading.value = false
            }
        }
    }
    /**
     * 处理 D&D 动作
     * @param actionId 动作 ID，用于逻辑判断
     * @param actionPayload LLM 可理解的行动描述
     * @param actionLabel UI 显示的标签（可选）
     * @param messageId 所属消息 ID（可选，用于更新 UI）
     */
    fun handleDndAction(
        actionId: String,
        actionPayload: String?,
        actionLabel: String? = null,
        messageId: String? = null
    ) {
        // save_and_exit saves and leaves. cancel_exit needs a message id and is dropped without
        // one. Every other id, including confirm_exit_creation, reaches runDndAction with whatever
        // ids were given.
        viewModelScope.launch {
            // 特殊处理退出相关指令
            when (actionId) {
                "save_and_exit" -> {
                    exitDndModeWithMessage()
                    return@launch
                }
                "cancel_exit" -> {
                    if (messageId != null) {
                        runDndAction(messageId, actionLabel, actionPayload, actionId)
                    }
                    return@launch
                }
                "confirm_exit_creation" -> {
                    runDndAction(messageId, actionLabel, actionPayload, actionId)
                    return@launch
                }
            }

            // 普通 D&D 动作
            runDndAction(messageId, actionLabel, actionPayload, actionId)
        }
    }

    /**
     * 从动作 ID 提取标签（用于显示）
     */
    internal fun getActionLabelFromId(actionId: String): String {
        // 基础动作标签
        val baseLabels = mapOf(
            "quick_start" to "快速开始",
            "manual" to "手动创建",
            "random" to "随机生成",
            "confirm" to "确认",
            "refresh_seeds" to "换一换",
            "custom" to "自定义目标",
            "random_bg" to "随机背景",
            "select_fantasy" to "史诗奇幻",
            "select_scifi" to "科幻冒险",
            "select_mystery" to "悬疑推理",
            "select_wuxia" to "武侠江湖",
            "select_seed_0" to "选择故事1",
            "select_seed_1" to "选择故事2",
            "select_seed_2" to "选择故事3",
            "confirm_dnd" to "开始故事",
            "cancel_dnd" to "取消",
            "power" to "成为最强大的人",
            "empire" to "建立一个帝国",
            "love" to "邂逅美好的爱情",
            "retry" to "重新创建",
            "new_story" to "新故事",
            "cancel_exit" to "取消",
            "confirm_exit_creation" to "确认退出",
            "save_and_exit" to "保存并退出",
            "confirm_doll" to "确认人偶角色",
            "doll_random" to "随机生成人偶角色"
        )

        // 特定前缀的处理
        return when {
            // Exact ids are checked first, then prefixes, then role ids, and an unknown id is
            // returned as it is. For example, inc_strength gives 增加力量, and class_ followed by an
            // unknown id gives that id back.
            baseLabels.containsKey(actionId) -> baseLabels[actionId]!!
            actionId.startsWith("load_save_") -> "加载存档"
            // The remainder after doll_race_ is looked up as a race id, with the raw id as
            // fallback.
            actionId.startsWith("doll_race_") -> getRaceNameById(actionId.removePrefix("doll_race_"))

            // 角色创建相关
            actionId.startsWith("class_") -> getClassNameById(actionId.removePrefix("class_"))
            actionId.startsWith("bg_") -> getBackgroundNameById(actionId.removePrefix("bg_"))
            actionId.startsWith("inc_") -> "增加${getAbilityName(actionId.removePrefix("inc_"))}"
            actionId.startsWith("dec_") -> "减少${getAbilityName(actionId.removePrefix("dec_"))}"

            // 角色定位选择
            actionId == "role_partner" -> "伙伴"
            actionId == "role_dm" -> "主持人"
            actionId == "role_villain" -> "反派"
            actionId == "role_observer" -> "观战者"

            else -> actionId
        }
    }

    /**
     * 根据种族ID获取种族名称
     */
    private fun getRaceNameById(raceId: String): String {
        // Falls back to the raw id when no race matches.
        return RaceData.allRaces.find { it.id == raceId }?.name ?: raceId
    }

    /**
     * 根据职业ID获取职业名称
     */
    private fun getClassNameById(classId: String): String {
        return ClassData.allClasses.find { it.id == classId }?.name ?: classId
    }

    /**
     * 根据背景ID获取背景名称
     */
    private fun getBackgroundNameById(bgId: String): String {
        return BackgroundData.allBackgrounds.find { it.id == bgId }?.name ?: bgId
    }

    /**
     * 获取属性名称中文
     */
    private fun getAbilityName(ability: String): String {
        // Unknown ability keys are returned unchanged.
        return when (ability) {
            "strength" -> "力量"
            "dexterity" -> "敏捷"
            "constitution" -> "体质"
            "intelligence" -> "智力"
            "wisdom" -> "感知"
            "charisma" -> "魅力"
            else -> ability
        }
    }

    /**
     * 退出 D&D 模式，并通知 doll 冒险已结束
     */
    fun exitDndMode() {
        viewModelScope.launch {
            // The handler returns a summary, or null, which becomes the notice sent to the doll.
            val summary = dndChatHandler.exitDndMode()
            notifyDollStoryModeEnded(summary)
        }
    }

    /**
     * 退出D&D模式并发送消息
     * 快速保存当前进度，发送退出消息，并通知 doll 冒险已结束
     */
    fun exitDndModeWithMessage() {
        viewModelScope.launch {
            // Saves before exiting, because exitDndMode ends the session that would be saved. The
            // message depends on whether the save worked. If save or exit throws, the message and
            // notice are skipped and only isSaving is reset.
            _isSaving.value = true

            try {
                // 快速保存
                val saveResult = dndChatHandler.quickSave()
                val summary = dndChatHandler.exitDndMode()

                val message = if (saveResult.isSuccess) {
                    "📖 已退出故事模式\n\n当前进度已保存，随时可以继续冒险！"
                } else {
                    "📖 已退出故事模式\n\n随时可以再次开启新的故事！"
                }

                postAssistantMessage(message)
                notifyDollStoryModeEnded(summary)

            } finally {
                _isSaving.value = false
            }
        }
    }

    /**
     * 通知 doll 冒险已结束
     */
    private suspend fun notifyDollStoryModeEnded(summary: DndChatHandler.StorySummary?) {
        try {
            // Needs both the doll and a session. Without either, no notice is sent.
            val currentDoll = doll.value ?: return
            val session = loadAuthSession() ?: return

            // With a summary the notice lists character, story, place, duration and key events
            // joined with 、. Without one, a short fixed notice is used.
            val content = if (summary != null) {
                """
                [系统通知] 用户的角色扮演冒险已结束。
                
                冒险摘要：
                - 角色：${summary.characterName}（${summary.characterClass} ${summary.characterLevel}级）
                - 故事：${summary.storyArc}
                - 地点：${summary.currentLocation}
                - 时长：${summary.duration}
                - 关键事件：${summary.keyEvents.joinToString("、")}
                
                用户现在回到了正常聊天模式。你可以询问他们关于刚才冒险的经历，或者继续日常闲聊。
                """.trimIndent()
            } else {
                "[系统通知] 用户的角色扮演冒险已结束。他们现在回到了正常聊天模式。你可以询问他们关于刚才冒险的经历。"
            }

            // The notice is sent in its own coroutine, so this function returns without waiting
            // for it, and an exception thrown inside the notice is not caught by the try below.
            viewModelScope.launch {
                notifyDollStoryModeEnded(
                    currentDoll,
                    content,
                    session
                )
            }
        } catch (e: Exception) {
            // ignore
        }
    }
    fun showStorySeedDialog(seeds: List<StorySeed>) {
        // Also hands the seeds to the handler, so the seed id sent later refers to a seed in its
        // list.
        _currentStorySeeds.value = seeds
        dndChatHandler.setStorySeeds(seeds)
        _showStorySeedDialog.value = true
    }
    
    fun hideStorySeedDialog() {
        _showStorySeedDialog.value = false
    }
    
    /**
     * 随机选择当前弹窗中的一个故事种子，与点选种子一样关闭弹窗并发送 select_seed_<id>。
     */
    fun selectRandomStorySeed() {
        // Does nothing when there are no seeds. Otherwise it acts like tapping that seed: it
        // closes the dialog and sends select_seed_ plus the id through sendMessage, which sends it
        // down the DnD path.
        val seed = _currentStorySeeds.value.randomOrNull() ?: return
        hideStorySeedDialog()
        sendMessage("select_seed_${seed.id}")
    }

    fun generateStorySeeds(): List<StorySeed> {
        // Returns three random seeds from the static data. It does not show them.
        return StorySeedData.getRandomSeeds(3)
    }
    
    fun showSaveSlotDialog(slots: List<SaveSlotData>) {
        // Replaces the list as a whole. A later refreshSaveSlotList overwrites it.
        _currentSaveSlots.value = slots
        _showSaveSlotDialog.value = true
    }
    
    fun hideSaveSlotDialog() {
        _showSaveSlotDialog.value = false
    }
    
    fun hideCharacterCreationDialog() {
        // Closing also drops every selector mirror, the random name, the preview and the sub-step
        // picker, so reopening starts clean. The handler's own state is not touched here.
        _showCharacterCreationDialog.value = false
        resetCharacterCreationState()
        _subStepRequest.value = null
        _subStepPool.value = emptyList()
        _selectedSubStepIds.value = emptyList()
    }
    
    fun onToggleSubStepItem(itemId: String) {
        val request = _subStepRequest.value ?: return
        // The handler owns the toggle. The local list is then rebuilt from its answer.
        dndChatHandler.onToggleSubItem(request.stepId, itemId)
        updateSelectedSubStepIds(request)
    }
    
    fun onConfirmSubStep() {
        val request = _subStepRequest.value ?: return
        // Only the returned messages are handled here, stored in a coroutine. The local sub-step
        // fields are not changed by this call.
        val messages = dndChatHandler.onConfirmSubStep(request.stepId)
        if (messages.isNotEmpty()) {
            viewModelScope.launch { insertSubStepMessages(messages) }
        }
    }
    
    fun onSkipSubStep() {
        val request = _subStepRequest.value ?: return
        val messages = dndChatHandler.onSkipSubStep(request.stepId)
        if (messages.isNotEmpty()) {
            viewModelScope.launch { insertSubStepMessages(messages) }
        }
    }

    /**
     * 子步骤选择「重置」：取消当前子步骤里所有已选项（逐项在 handler 中反选），再读回选中列表。
     */
    fun resetSubStepSelection() {
        val request = _subStepRequest.value ?: return
        // Toggling each selected id again deselects it. The loop iterates over the list that was
        // current at the start, and the selection is then read back from the handler.
        _selectedSubStepIds.value.forEach { itemId ->
            dndChatHandler.onToggleSubItem(request.stepId, itemId)
        }
        updateSelectedSubStepIds(request)
    }
    
    private fun updateSelectedSubStepIds(request: ChoiceRequest) {
        // Each pool type reads its own getter. Feat and fighting style hold one choice, so a null
        // or empty id becomes an empty list, and pool types not listed give an empty selection.
        _selectedSubStepIds.value = when (request.poolType) {
            PoolType.SPELL_LEVEL_1, PoolType.SPELL_LEVEL_2, PoolType.SPELL_LEVEL_3 -> {
                // Maps the three spell pools to levels 1 to 3. The else branch cannot be reached
                // inside this case.
                val level = when (request.poolType) {
                    PoolType.SPELL_LEVEL_1 -> 1
                    PoolType.SPELL_LEVEL_2 -> 2
                    PoolType.SPELL_LEVEL_3 -> 3
                    else -> 1
                }
                dndChatHandler.getSelectedSpellsForCurrentSubStep(level)
            }
            PoolType.CANTRIP -> dndChatHandler.getSelectedCantripsForCurrentSubStep()
            PoolType.SKILL -> dndChatHandler.getSelectedSkillsForCurrentSubStep()
            PoolType.LANGUAGE -> dndChatHandler.getSelectedLanguagesForCurrentSubStep()
            PoolType.TOOL -> dndChatHandler.getSelectedToolsForCurrentSubStep()
            PoolType.FEAT -> listOfNotNull(dndChatHandler.getSelectedFeatForCurrentSubStep()).filter { it.isNotEmpty() }
            PoolType.FIGHTING_STYLE -> listOfNotNull(dndChatHandler.getSelectedFightingStyleForCurrentSubStep()).filter { it.isNotEmpty() }
            PoolType.MANEUVER -> dndChatHandler.getSelectedManeuversForCurrentSubStep()
            else -> emptyList()
        }
    }
    
    private fun resetCharacterCreationState() {
        _selectedRaceGroupId.value = ""
        _selectedSubraceId.value = ""
        _selectedClassId.value = ""
        _selectedSubclassId.value = ""
        _selectedFeatId.value = ""
        _generatedRandomName.value = null
        _characterPreviewInfo.value = null
    }
    
    /**
     * 处理角色创建面板的输入
     * 添加防抖机制，防止短时间内重复处理相同输入
     */
    fun onCharacterCreationInput(input: String) {
        // For example, two taps of confirm_feat 300 ms apart run once, and a third tap 600 ms
        // after the first runs again, because the window is measured from the last handled input.
        // Different inputs are never debounced.
        val currentTime = System.currentTimeMillis()
        
        // 检查是否在防抖时间内且与上一次输入相同
        if (input == lastProcessedInput && currentTime - lastProcessedTime < INPUT_DEBOUNCE_MS) {
            return
        }
        
        // 更新防抖记录
        lastProcessedInput = input
        lastProcessedTime = currentTime
        
        // 在发送给handler之前，先更新独立的StateFlow
        updateCreationStateFromInput(input)
        
        viewModelScope.launch {
            // The handler runs in a coroutine. Its messages are stored in order, except a
            // generated_name: message, which only updates the displayed random name.
            val messages = dndChatHandler.handleUserInput(input, dollId)
            for (message in messages) {
                // 带 generated_name: 前缀的消息只更新随机名，不写入消息库
                if (message.content.startsWith("generated_name:")) {
                    _generatedRandomName.value = message.content.removePrefix("generated_name:")
                    continue
                }
                messageRepository.insertMessage(message)
            }
        }
    }
    
    /**
     * 从用户输入更新创建状态StateFlow
     * 解析输入字符串，更新对应的StateFlow
     */
    private fun updateCreationStateFromInput(input: String) {
        // Only inputs that change a selector touch state. Confirm and skip inputs keep the current
        // choices, and any other input is ignored here.
        when {
            input.startsWith("select_race_group:") -> {
                _selectedRaceGroupId.value = input.removePrefix("select_race_group:")
                _selectedSubraceId.value = "" // 清空子种族
            }
            input.startsWith("select_subrace:") -> {
                _selectedSubraceId.value = input.removePrefix("select_subrace:")
            }
            input == "confirm_subrace" || input == "skip_subrace" -> {
                // 子种族选择完成，保持当前状态
            }
            input.startsWith("confirm_class_") -> {
                _selectedClassId.value = input.removePrefix("confirm_class_")
                _selectedSubclassId.value = "" // 清空子职业
            }
            input.startsWith("select_subclass:") -> {
                _selectedSubclassId.value = input.removePrefix("select_subclass:")
            }
            input == "confirm_subclass" || input == "skip_subclass" -> {
                // 子职业选择完成
            }
            input.startsWith("select_feat:") -> {
                _selectedFeatId.value = input.removePrefix("select_feat:")
            }
            input == "confirm_feat" || input == "skip_feat" -> {
                // 专长选择完成
            }
            input == "prev_step" -> {
                // 返回上一步 - 清空当前步骤的选择
                when (_currentCreationStep.value) {
                    // Going back from a sub-choice step clears only that step's choice. The parent
                    // race, class and feat stay selected.
                    CharacterCreationStep.SELECT_SUBRACE -> _selectedSubraceId.value = ""
                    CharacterCreationStep.SELECT_SUBCLASS -> _selectedSubclassId.value = ""
                    CharacterCreationStep.SELECT_FEAT -> _selectedFeatId.value = ""
                    else -> {}
                }
            }
            input == "random_race" || input == "quick_create" -> {
                // 随机或快速创建 - 清空所有选择
                _selectedRaceGroupId.value = ""
                _selectedSubraceId.value = ""
                _selectedClassId.value = ""
                _selectedSubclassId.value = ""
                _selectedFeatId.value = ""
            }
        }
    }
    
    fun clearGeneratedRandomName() {
        _generatedRandomName.value = null
    }
    
    fun getCharacterPreviewInfo(): CharacterPreviewInfo? {
        return dndChatHandler.getCharacterPreviewInfo()
    }
    
    fun increaseAbilityScore(ability: String) {
        // Reads the whole preview again after each change, so the values derived from the scores
        // stay in step with the handler.
        dndChatHandler.increaseAbilityScore(ability)
        _characterPreviewInfo.value = dndChatHandler.getCharacterPreviewInfo()
    }
    
    fun decreaseAbilityScore(ability: String) {
        dndChatHandler.decreaseAbilityScore(ability)
        _characterPreviewInfo.value = dndChatHandler.getCharacterPreviewInfo()
    }
    
    fun refreshCharacterPreviewInfo() {
        _characterPreviewInfo.value = dndChatHandler.getCharacterPreviewInfo()
    }
    
    /**
     * 刷新 Doll 预览信息
     * 从 dndChatHandler 获取最新的角色预览数据
     */
    fun refreshDollPreviewInfo() {
        _dollPreviewInfo.value = dndChatHandler.getDollPreviewInfo()
    }
    
    /**
     * 通知 AI Doll：用户即将开始角色扮演模式
     * AI Doll 不会参与故事，但可以了解用户在做什么
     * @param storyName 冒险名称
     * @param characterName 扮演的角色名称
     */
    internal suspend fun notifyDollStoryModeStarted(storyName: String, characterName: String) {
        try {
            // Sends only when the doll and a session exist. Errors are swallowed, and the notice
            // runs in its own coroutine, so failures inside it are not caught here.
            val currentDoll = doll.value ?: return
            
            val session = loadAuthSession() ?: return
            
            // 构建系统通知消息
            val notificationMessage = """
                [系统通知] 用户即将开始一段角色扮演冒险！
                
                冒险名称：$storyName
                扮演角色：$characterName
                
                在接下来的时间里，用户会专注于扮演他们的角色。你不需要参与故事，但可以等待他们回来分享冒险经历。
                如果用户提到故事中的内容，请表现出兴趣和好奇。
            """.trimIndent()
            
            viewModelScope.launch {
                notifyDollStoryModeStarted(currentDoll, notificationMessage, session)
            }
        } catch (e: Exception) {
            // 通知失败时静默忽略
        }
    }
    suspend fun buildSaveSlotData(stories: List<DndStory>): List<SaveSlotData> {
        // Looks up the player character of each story one at a time. A story without one gets
        // 未知角色, level 1 and 0 HP.
        return stories.map { story ->
            val character = characterRepository.getPlayerCharacter(story.id)
            SaveSlotData(
                storyId = story.id,
                title = story.title,
                characterName = character?.name ?: "未知角色",
                characterRace = character?.race ?: "",
                characterClass = character?.characterClass ?: "",
                characterLevel = character?.level ?: 1,
                currentHp = character?.currentHp ?: 0,
                maxHp = character?.maxHp ?: 0,
                lastPlayedAt = story.updatedAt
            )
        }
    }

    /**
     * 加载存档
     */
    fun loadSaveSlot(storyId: String) {
        viewModelScope.launch {
            // The dialog closes before loading starts. On success, after a 500 ms pause, a fixed
            // prompt asks for narration of the current scene, so the loaded game opens with a
            // description.
            hideSaveSlotDialog()
            _isLoading.value = true
            try {
                val result = dndChatHandler.loadStory(storyId)
                if (result.isSuccess) {
                    showToast("存档加载成功")
                    // 加载成功后自动触发一次场景描述
                    delay(500)
                    // This starts its own coroutine, which sets and clears isLoading for itself.
                    handleDndModeMessageInternal("故事继续。请以旁白口吻描述当前场景和玩家的处境。")
                } else {
                    val exception = result.exceptionOrNull()
                    showToast("加载失败: ${exception?.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 删除存档
     */
    fun deleteSaveSlot(storyId: String) {
        viewModelScope.launch {
            try {
                // 1. 删除故事记录
                dndStoryRepository.deleteStory(storyId)
                // 2. 删除该故事的所有存档
                saveLoadService.deleteAllSavesForStory(storyId)
                // 3. 刷新存档列表
                refreshSaveSlotList()
                showToast("存档已删除")
            } catch (e: Exception) {
                showToast("删除失败: ${e.message}")
            }
        }
    }

    /**
     * 重命名存档
     */
    fun renameSaveSlot(storyId: String, newTitle: String) {
        viewModelScope.launch {
            try {
                val story = dndStoryRepository.getStoryById(storyId)
                // A story without a row shows a message and nothing is changed.
                if (story == null) {
                    showToast("无法重命名：该存档数据已重置，请删除后重新创建故事")
                    return@launch
                }
                val updatedStory = story.copy(title = newTitle)
                dndStoryRepository.updateStory(updatedStory)
                refreshSaveSlotList()
                showToast("已重命名")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "renameSaveSlot failed", e)
                showToast("重命名失败: ${e.message}")
            }
        }
    }
    // ==================== 存档槽位操作 ====================

    /** 刷新存档槽位列表：合并数据库记录与存档文件 */
    internal suspend fun refreshSaveSlotList() {
        // 1. 从主库获取该Doll的所有故事记录
        val dbStories = dndStoryRepository.getStoriesByDollId(dollId).first()
        // Slots built from database rows come first and keep their order.
        val dbSlots = buildSaveSlotData(dbStories)

        // 2. 从存档文件系统获取存档
        val fsSaves = dndChatHandler.getFileSystemSaves(dollId)
        // 过滤：只保留本Doll名下的存档
        val validStoryIds = dbStories.map { it.id }.toSet()
        val fsValidSaves = fsSaves.filter { it.storyId in validStoryIds }

        // 3. 合并：数据库记录为主，文件系统存档作为补充
        val existingIds = dbSlots.map { it.storyId }.toSet()
        // When a story has both a database record and a file save, the database slot wins.
        // File-only saves get placeholder values: level 1 and 0/0 HP.
        val missingSaves =
                fsValidSaves
                        .filter { it.storyId !in existingIds }
                        .map { save ->
                            SaveSlotData(
                                    storyId = save.storyId,
                                    title = save.title,
                                    characterName = save.characterSummary ?: "未知角色",
                                    characterRace = "",
                                    characterClass = "",
                                    characterLevel = 1,
                                    currentHp = 0,
                                    maxHp = 0,
                                    lastPlayedAt = save.saveTime,
                            )
                        }

        // 最终列表 = 数据库已有 + 文件系统补充（去重）
        _currentSaveSlots.value = dbSlots + missingSaves
    }

    fun onNewStoryClicked() {
        // Caps stories at five by counting the slot list that refreshSaveSlotList last built.
        if (_currentSaveSlots.value.size >= 5) {
            showToast("存档已满（5/5），请删除旧存档后再开启新故事")
            return
        }
        hideSaveSlotDialog()
        viewModelScope.launch {
            // new_story goes straight to the handler and bypasses sendMessage, so it is not stored
            // as a user row or checked for credit.
            val msgs = dndChatHandler.handleUserInput("new_story", dollId)
            for (m in msgs) {
                messageRepository.insertMessage(m)
            }
        }
    }

    /** 快速开始：自动创建新故事并完成初始化 */
    fun onQuickStartClicked() {
        if (_currentSaveSlots.value.size >= 5) {
            showToast("存档已满（5/5），请删除旧存档后再开启新故事")
            return
        }
        hideSaveSlotDialog()
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // quickStart returns the messages for the new game, which are stored in order.
                // isLoading clears even if it throws.
                val msgs = dndChatHandler.quickStart(dollId)
                for (m in msgs) {
                    messageRepository.insertMessage(m)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 快速保存 */
    fun quickSave() {
        viewModelScope.launch {
            _isSaving.value = true
            try {
                // A failed result shows its message. isSaving clears in finally even if the call
                // throws.
                val result = dndChatHandler.quickSave()
                if (result.isSuccess) {
                    showToast("游戏已保存")
                } else {
                    showToast("保存失败: ${result.exceptionOrNull()?.message}")
                }
            } finally {
                _isSaving.value = false
            }
        }
    }

    /** 手动存档（输入标题） */
    fun manualSave(title: String) {
        viewModelScope.launch {
            _isSaving.value = true
            try {
                val result = dndChatHandler.manualSave(title)
                if (result.isSuccess) {
                    showToast("存档成功")
                    // Only the handler's save list is refreshed here, not currentSaveSlots.
                    refreshSaveSlots()
                } else {
                    showToast("存档失败: ${result.exceptionOrNull()?.message}")
                }
            } finally {
                _isSaving.value = false
            }
        }
    }

    /** 刷新存档列表 */
    fun refreshSaveSlots() {
        // Replaces the list with whatever the handler returns.
        viewModelScope.launch { _saveSlots.value = dndChatHandler.getAllSaves() }
    }
    fun loadSave(saveSlot: SaveLoadService.SaveSlot) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Loads one saved slot, unlike loadSaveSlot, which loads by story id and then
                // prompts for narration.
                val result = dndChatHandler.loadSave(saveSlot)

                if (result.isSuccess) {
                    showToast("存档加载成功")
                } else {
                    showToast("加载失败: ${result.exceptionOrNull()?.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun refreshGoals() {
        viewModelScope.launch {
            goalSystem.refreshGoals()
        }
    }

    /**
     * The rest goes to the handler as typed text: its rest rule (我休息了N小时) restores the
     * character, posts the system note and then the DM's reply. Resting here as well ran the rest
     * twice (the second note came out empty).
     */
    suspend fun performShortRest() {
        handleDndModeMessageInternal("我休息了1个小时")
    }

    /**
     * Same as the short rest, with 8 hours (a long rest).
     */
    suspend fun performLongRest() {
        handleDndModeMessageInternal("我休息了8个小时")
    }

    private fun generateShortRestNarration(): String {
        val currentCharacter = dndChatHandler.playerCharacter.value
        val story = dndChatHandler.currentStory.value
        val stateData = story?.let {
            try {
                com.google.gson.Gson().fromJson(it.storyState, StoryStateData::class.java)
            } catch (e: Exception) {
                null
            }
        }
        val location = stateData?.playerLocation ?: "未知地点"
        val characterName = currentCharacter?.name ?: "冒险者"

        val narrations = listOf(
            "${characterName}找了一处相对安全的角落，靠坐在墙边闭目养神。周围的环境逐渐安静下来，只有远处偶尔传来的声响提醒着这里并非完全安全。一小时后，${characterName}感觉精神恢复了一些。",
            "队伍在${location}停下脚步，${characterName}拿出水壶喝了几口，简单处理了身上的轻伤。经过约一小时的休整，疲惫感有所缓解。",
            "${characterName}坐在一块石头上，深呼吸调整状态。短暂的休息让紧绷的神经稍微放松，伤口也开始愈合。一小时后，${characterName}重新站起身来，准备继续前进。",
            "在${location}，${characterName}利用这段时间检查了装备，包扎了伤口。虽然只有一个小时，但足以让${characterName}恢复部分体力，重新投入冒险。",
            "${characterName}靠在树干上，听着周围的风声和鸟鸣。这短暂的宁静让${characterName}得以喘息，一小时后，${characterName}感觉比之前精神了许多。"
        )

        return narrations.random()
    }

    private fun generateLongRestNarration(): String {
        val currentCharacter = dndChatHandler.playerCharacter.value
        val story = dndChatHandler.currentStory.value
        val stateData = story?.let {
            try {
                com.google.gson.Gson().fromJson(it.storyState, StoryStateData::class.java)
            } catch (e: Exception) {
                null
            }
        }
        val location = stateData?.playerLocation ?: "营地"
        val characterName = currentCharacter?.name ?: "冒险者"

        val narrations = listOf(
            "夜幕降临，${characterName}在${location}搭建了临时营地。篝火噼啪作响，守夜的人警惕地注视着黑暗。经过八小时的休息，黎明的第一缕阳光洒下，${characterName}感觉焕然一新，所有疲惫都烟消云散。",
            "${characterName}找到了一处废弃的小屋作为过夜的地方。虽然简陋，但足以遮风挡雨。夜晚平静地过去，当晨光透过破旧的窗户照进来时，${characterName}已经完全恢复了体力。",
            "在${location}，${characterName}和同伴们轮流守夜，确保安全。漫长的夜晚终于过去，太阳升起时，${characterName}伸了个懒腰，感觉精力充沛，准备迎接新的一天。",
            "${characterName}在篝火旁入睡，梦中似乎看到了一些模糊的景象。八小时后，${characterName}从睡梦中醒来，感觉精神饱满，所有的伤痛都已愈合，魔力和体力也完全恢复了。",
            "夜色深沉，${characterName}裹紧斗篷在${location}休息。远处传来野兽的嚎叫声，但幸运的是，这一夜平安无事。当朝阳升起，${characterName}睁开眼睛，感觉像是获得了新生。"
        )

        return narrations.random()
    }
    /**
     * 清空聊天历史记录：保存清除截止时间，并在锁内重置宠物对话状态。
     */
    fun clearMessages() {
        // Rows stay in storage. The cutoff goes into the flow first so the list empties at once,
        // then it is saved under the doll's key so it survives a restart. The pet reset takes
        // turnMutex, so it waits for a running turn to finish.
        chatHistoryClearCutoff.value = System.currentTimeMillis()
        // 持久化到 SharedPreferences
        context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE)
            .edit().putLong("chat_history_clear_$dollId", chatHistoryClearCutoff.value).apply()
        viewModelScope.launch {
            turnMutex.withLock {
                petDialogManager.resetPet(dollId)
            }
        }
    }

    /**
     * 处理消息队列：取消上一个队列任务后启动新的队列任务。
     */
    private fun processMessageQueue(output: PetTurnOutput) {
        val queue = output.messageQueue
        // An empty queue leaves any running queue job alone. Otherwise the old job is cancelled
        // before the new one starts, so two queues never run together.
        if (queue.isEmpty()) return

        queueJob?.cancel()
        queueJob = viewModelScope.launch {
            processMessageQueue(this@ChatViewModel, queue)
        }
    }

    /**
     * 内故事内闲置主动触发：用户超过 120 秒未主动输入，前端合成提示发送给 LLM。
     */
    private fun startStoryProactiveWatcher() {
        storyProactiveJob?.cancel()
        // Checks every 5 s. While story mode is on with no creation step and no reply in progress,
        // 120 s without input sends an idle line as if typed. For example, 130 s idle gives
        // idleMinutes 2 by integer division. The timestamp is reset here and again in the DnD
        // path.
        storyProactiveJob = viewModelScope.launch {
            while (isActive) {
                delay(5_000) // 每 5 秒检查一次
                if (!isDndMode.value) continue
                if (creationStep.value != null) continue // 创建流程中不触发
                if (_isLoading.value) continue // AI 正在回复时不触发
                val idleMs = System.currentTimeMillis() - lastStoryUserInputTime
                if (idleMs >= 120_000L) { // 120 秒
                    val idleMinutes = (idleMs / 60_000)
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
            // Visible history means no greeting is needed. The flag is set so later calls leave at
            // the next check.
            sessionInitialized = true
            return
        }
        if (sessionInitialized) return

        val currentDoll = doll.value ?: return
        val auth = loadAuthSession() ?: return
        // Checked again after taking the lock, because another caller may have greeted while this
        // one waited.
        turnMutex.withLock {
            // 双重检查：锁内再次检查，防止并发时重复 session_start
            if (sessionInitialized || messages.value.isNotEmpty()) {
                sessionInitialized = true
                return
            }
            _isLoading.value = true
            try {
                // Fixed trigger text for the greeting turn. No preferred model is passed here.
                val ctx = JSONObject().put("text", "Session started. Greet the user.")
                val output = petDialogManager.runTurn(
                    doll = currentDoll,
                    triggerType = "session_start",
                    payload = ctx,
                    model = resolveApiModel(),
                    username = auth.username,
                    password = auth.password
                )
                // 直接使用 LLM 输出的 response，空值跳过
                if (output.response.isBlank()) {
                    Log.w("ChatViewModel", "ensureSessionStartIfNeeded: output.response 为空，不发送消息")
                } else {
                    postAssistantMessage(output.response)
                }
                // Set only after a call that did not throw. A failure leaves it false, so the next
                // send tries again.
                sessionInitialized = true
            } catch (e: Exception) {
                Log.e("ChatViewModel", "ensureSessionStartIfNeeded: runTurn failed", e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 读取已保存的登录会话；没有有效 token 时返回 null。
     */
    suspend fun loadAuthSession(): AuthSession? {
        // A blank or missing token counts as logged out, even if a session object is stored.
        val token = userPreferences.getAuthToken()
        if (token.isNullOrBlank()) return null
        return userPreferences.authSession.first()
    }

    internal suspend fun postAssistantMessage(content: String) {
        // Emotion tags are stripped before storing, and text made only of tags stores nothing.
        if (content.isBlank()) return
        val cleaned = emotionService.cleanEmotionTags(content)
        if (cleaned.isBlank()) return
        // In story mode the sender is the doll's character name, which can be empty. Otherwise it
        // is the doll's name.
        val displayName = if (isDndMode.value) dollCharacterName.value else doll.value?.name
        val msg = Message(
            dollId = dollId,
            content = cleaned,
            isUser = false,
            senderName = displayName
        )
        messageRepository.insertMessage(msg)
        // Auto-play needs both the setting and a voice on the doll. playVoice drops the request if
        // another clip is still loading.
        if (isVoiceAutoPlayEnabled.value && !doll.value?.voice.isNullOrBlank()) {
            kotlinx.coroutines.delay(100)
            playVoice(msg)
        }
    }

    private fun handleError(e: Throwable) {
        // Timeouts and refused connections share one message. HTTP failures split into 5xx, 429
        // and the rest, so 404 gives 请求失败(404).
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

    private fun parseBalanceFromMessage(message: String, keyword: String): Float {
        return Regex("""$keyword[：:]?\s*(\d+\.?\d*)""").find(message)
            ?.groupValues?.get(1)?.toFloatOrNull() ?: 0f
    }

    fun updateChatModel(model: String) {
        setChatModel(model)
    }

    fun selectBasicCore() {
        // The mode is set before the call because setChatModel reads it to store core_tier. Each
        // call picks a random model from the tier's list.
        _isCoreTierMode.value = true
        updateChatModel(com.galderen.ai.ui.components.BASIC_CORE_MODELS.random())
    }

    fun selectAdvancedCore() {
        _isCoreTierMode.value = true
        updateChatModel(com.galderen.ai.ui.components.ADVANCED_CORE_MODELS.random())
    }

    fun selectSpecificModel(modelId: String) {
        // Specific mode stores the given id, after normalization, with specific_model.
        _isCoreTierMode.value = false
        updateChatModel(modelId)
    }

    // Maps short aliases to concrete model ids; other non-blank values pass through.
    private fun normalizeChatModel(raw: String): String {
        // Input is trimmed and lowercased first, so ' Auto ' becomes auto. Known full ids pass
        // through, short aliases map to full ids, blank maps to the default id, and any other text
        // is kept in its lowercased form.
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
            val currentDoll = doll.value ?: return@launch
            // Without a session the result is an error with no suggestions, and generation never
            // starts.
            val session = loadAuthSession() ?: run {
                _inspirationResult.value = InspirationResult(
                    suggestions = emptyList(),
                    isAIGenerated = false,
                    vcoinCost = 0f,
                    remainingVCoin = 0f,
                    error = InspirationError.UNKNOWN
                )
                return@launch
            }

            _isGeneratingInspiration.value = true
            // The last ten visible messages, oldest first, as role and text pairs.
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
                // Any error other than missing credit falls back to local templates built from the
                // history text. Missing credit is passed through so the UI can report it. An
                // exception gives the same fallback with remainingVCoin set to -1.
                if (result.error != null && result.error != InspirationError.INSUFFICIENT_CREDITS) {
                    Log.w(TAG, "AI inspiration failed with error: ${result.error}, falling back to template")
                    val historyText = recentMessages.joinToString(" ") { it.second }
                    val fallback = InspirationTemplateGenerator.generateSuggestions(currentDoll, historyText)
                    _inspirationResult.value = InspirationResult(
                        suggestions = fallback,
                        isAIGenerated = false,
                        vcoinCost = 0f,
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
                    isAIGenerated = false,
                    vcoinCost = 0f,
                    remainingVCoin = -1f,
                    error = null
                )
            } finally {
                _isGeneratingInspiration.value = false
            }
        }
    }

    fun clearInspirationResult() {
        _inspirationResult.value = null
    }
    fun generateWordDocument(topic: String, context: String) {
        // Posts a progress row, calls the generator, downloads the file and posts it as a document
        // row. From sendMessage the topic is the whole message and the context is empty. A failed
        // story-event append is only logged, and the document row stays.
        viewModelScope.launch {
            val authSession = loadAuthSession()
            if (authSession == null) { showToast("请先登录"); return@launch }
            _isProcessingDocument.value = true
            _isLoading.value = true
            try {
                messageRepository.insertMessage(Message(dollId = dollId, content = "正在为您生成Word文档，请稍候~", isUser = false))
                val result = documentRepository.generateWord(topic = topic, context = context)
                if (!result.success) {
                    messageRepository.insertMessage(Message(dollId = dollId, content = "抱歉，${result.errorMessage}", isUser = false))
                } else {
                    // On success the url and file name are read with !!. A null throws, and the
                    // catch below posts the generic failure row.
                    val tempFile = documentRepository.downloadDocument(result.downloadUrl!!, result.fileName!!)
                    messageRepository.insertMessage(Message(
                        dollId = dollId, content = "文档生成好啦！", isUser = false,
                        messageType = MessageType.DOCUMENT, fileName = result.fileName,
                        fileUrl = result.downloadUrl, fileSize = result.fileSize,
                        fileMimeType = result.mimeType, localFilePath = tempFile.absolutePath
                    ))
                    // 将文档事件追加到故事时间线
                    try {
                        petDialogManager.appendStoryEvent(
                            dollId = dollId,
                            role = "system",
                            content = "用户刚才请求生成了一份Word文档《${result.fileName}》，主题是'$topic'。文档已生成并发送给用户。"
                        )
                    } catch (e: Exception) {
                        Log.e("ChatViewModel", "Append doc story event failed", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Generate Word failed", e)
                messageRepository.insertMessage(Message(dollId = dollId, content = "抱歉，文档生成失败了，请稍后再试~", isUser = false))
            } finally {
                _isProcessingDocument.value = false
                _isLoading.value = false
            }
        }
    }


    fun generateExcelDocument(topic: String, context: String) {
        // Same steps as generateWordDocument, for a spreadsheet. The early return on failure still
        // runs finally, so both flags clear.
        viewModelScope.launch {
            val session = loadAuthSession()
            if (session == null) {
                showToast("请先登录")
                return@launch
            }

            _isProcessingDocument.value = true
            _isLoading.value = true

            try {
                // Step 1: Inform user
                messageRepository.insertMessage(
                    Message(dollId = dollId, content = "正在为您生成Excel表格，请稍候~", isUser = false)
                )

                // Step 2: Call generate API
                val result = documentRepository.generateExcel(
                    topic = topic,
                    context = context,
                )

                if (!result.success) {
                    messageRepository.insertMessage(
                        Message(dollId = dollId, content = "抱歉，${result.errorMessage}", isUser = false)
                    )
                    return@launch
                }

                // Step 3: Download
                val localFile = documentRepository.downloadDocument(result.downloadUrl!!, result.fileName!!)

                // Step 4: Insert document message
                messageRepository.insertMessage(
                    Message(
                        dollId = dollId,
                        content = "表格生成好啦！",
                        isUser = false,
                        messageType = MessageType.DOCUMENT,
                        fileName = result.fileName,
                        fileUrl = result.downloadUrl,
                        fileSize = result.fileSize,
                        fileMimeType = result.mimeType,
                        localFilePath = localFile.absolutePath,
                    ),
                )

                // Step 4b: Append the xlsx generation event to the story; failures here are only logged
                try {
                    petDialogManager.appendStoryEvent(
                        dollId = dollId, role = "system",
                        content = "用户刚才请求生成了一份Excel表格《${result.fileName}》，主题是'$topic'。表格已生成并发送给用户。",
                    )
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "Append xlsx story event failed", e)
                }

            } catch (e: Exception) {
                Log.e("ChatViewModel", "Generate Excel failed", e)
                messageRepository.insertMessage(
                    Message(dollId = dollId, content = "抱歉，表格生成失败了，请稍后再试~", isUser = false)
                )
            } finally {
                _isProcessingDocument.value = false
                _isLoading.value = false
            }
        }
    }

    // ── Image ────────────────────────────────────────────────

    /** Compresses the image, caches it and adds it to the pending attachments. */
    fun sendImage(uri: Uri) {
        viewModelScope.launch {
            try {
                // The attachment is appended rather than replacing the list, so several images can
                // wait for one send. A failure shows a toast and adds nothing.
                val compressed = ImageCompressor.compress(context, uri)
                val base64 = Base64.encodeToString(compressed, Base64.NO_WRAP)
                val savedPath = File(context.cacheDir, "img_${System.currentTimeMillis()}.jpg").also {
                    it.writeBytes(compressed)
                }.absolutePath

                val imageAttachment = ImageAttachment(
                    uri = uri,
                    base64 = base64,
                    localPath = savedPath,
                )

                _pendingImages.value = _pendingImages.value + imageAttachment
            } catch (e: Exception) {
                Log.e("ChatViewModel", "addPendingImage failed", e)
                showToast("图片处理失败: ${e.message}")
            }
        }
    }

    /** Remove a pending image by index before sending. */
    fun removePendingImage(index: Int) {
        val current = _pendingImages.value.toMutableList()
        // Indexes out of range are ignored. The cached file is deleted before the list updates.
        if (index in current.indices) {
            val removed = current.removeAt(index)
            try { File(removed.localPath).delete() } catch (_: Exception) {}
            _pendingImages.value = current
        }
    }

    /** Clear all pending images. */
    fun clearPendingImages() {
        // Deletes each cached file, ignoring failures, then empties the list.
        _pendingImages.value.forEach { img ->
            try { File(img.localPath).delete() } catch (_: Exception) {}
        }
        _pendingImages.value = emptyList()
    }

    // ── Document ──────────────────────────────────────────────

    /** Records an uploaded Word or Excel document in the chat and asks how to change it. */
    fun processUploadedDocument(fileUri: Uri) {
        viewModelScope.launch {
            // The type is judged by file name only. Unsupported files never reach the chat.
            val docName = documentRepository.getFileName(fileUri) ?: "未知文件"
            if (!documentRepository.isSupportedDocumentType(docName)) {
                showToast("暂时只支持Word和Excel文档哦~")
                return@launch
            }

            // Only the name is stored on the user row, with no local path. modifyDocument later
            // works from the uri it is given.
            messageRepository.insertMessage(
                Message(
                    dollId = dollId,
                    content = "[文档] $docName",
                    isUser = true,
                    messageType = MessageType.DOCUMENT,
                    fileName = docName,
                )
            )

            messageRepository.insertMessage(
                Message(
                    dollId = dollId,
                    content = "收到您的文档$docName，需要怎么修改呢？",
                    isUser = false,
                )
            )
        }
    }

    fun modifyDocument(fileUri: Uri, modificationRequest: String) {
        viewModelScope.launch {
            // 检查登录状态
            val authSession = loadAuthSession()
            if (authSession == null) {
                showToast("请先登录")
                return@launch
            }

            // 获取文件名
            val fileName = documentRepository.getFileName(fileUri) ?: "未知文件"

            _isProcessingDocument.value = true
            _isLoading.value = true

            try {
                // 发送处理中消息
                val processingMessage = Message(
                    dollId = dollId,
                    content = "正在为您修改文档，请稍候~",
                    isUser = false
                )
                messageRepository.insertMessage(processingMessage)

                // 根据文件类型选择修改方法
                val result = if (fileName.endsWith(".docx", ignoreCase = true) || fileName.endsWith(".doc", ignoreCase = true)) {
                    // Names ending in .docx or .doc, in any case, take the Word path.
                    documentRepository.modifyWord(fileUri, modificationRequest)
                } else {
                    // Every other name goes to the Excel path, including the fallback for an
                    // unknown name.
                    documentRepository.modifyExcel(fileUri, modificationRequest)
                }

                // On success the download uses !! on url and name. A null throws and ends in the
                // generic failure row.
                if (result.success) {
                    // 下载文档
                    val localFile = documentRepository.downloadDocument(
                        downloadToken = result.downloadUrl!!,
                        fileName = result.fileName!!
                    )

                    // 添加文档消息到聊天
                    val docMessage = Message(
                        dollId = dollId,
                        content = "文档修改完成！",
                        isUser = false,
                        messageType = MessageType.DOCUMENT,
                        fileName = result.fileName,
                        fileSize = result.fileSize,
                        fileMimeType = result.mimeType,
                        localFilePath = localFile.absolutePath
                    )
                    // localFilePath holds the downloaded file, which openDocument later opens.
                    messageRepository.insertMessage(docMessage)
                } else {
                    // 修改失败消息
                    val errorMessage = Message(
                        dollId = dollId,
                        content = "抱歉，${result.errorMessage}",
                        isUser = false
                    )
                    messageRepository.insertMessage(errorMessage)
                }
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "Modify document failed", e)
                val errorMessage = Message(
                    dollId = dollId,
                    content = "抱歉，文档修改失败了，请稍后再试~",
                    isUser = false
                )
                messageRepository.insertMessage(errorMessage)
            } finally {
                _isProcessingDocument.value = false
                _isLoading.value = false
            }
        }
    }

    /**
     * 下载并打开文档
     */
    fun downloadAndOpenDocument(downloadToken: String, fileName: String) {
        // Downloads to a local file, then opens a chooser with the MIME type inferred from the
        // name. Any failure shows one toast.
        viewModelScope.launch {
            try {
                _isProcessingDocument.value = true

                // 显示下载中提示
                showToast("正在下载文档...")

                // 下载文档
                val localFile = documentRepository.downloadDocument(downloadToken, fileName)

                // 获取MIME类型
                val mimeType = DocumentOpener.getMimeType(fileName)

                // 打开文档
                DocumentOpener.openWithChooser(
                    context = context,
                    filePath = localFile.absolutePath,
                    mimeType = mimeType
                )
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "下载并打开文档失败", e)
                showToast("下载文档失败，请稍后重试")
            } finally {
                _isProcessingDocument.value = false
            }
        }
    }
    /**
     * Adds one of the item: an entry with exactly that name gets quantity plus 1, otherwise a new
     * entry with quantity 1 is added. The inventory is written back as a JSON list of name and
     * quantity maps. The character is not saved here.
     */
    internal fun addItemToInventory(character: DndCharacter, itemName: String): DndCharacter {
        val gson = com.google.gson.Gson()

        val inventoryList = parseInventoryItems(character.inventoryJson).toMutableList()

        val existingIndex = inventoryList.indexOfFirst { it.name == itemName }
        if (existingIndex >= 0) {
            val existing = inventoryList[existingIndex]
            inventoryList[existingIndex] = existing.copy(quantity = existing.quantity + 1)
        } else {
            inventoryList.add(InventoryItem(itemName, 1))
        }

        val updatedJson = gson.toJson(inventoryList.map { item ->
            mapOf("name" to item.name, "quantity" to item.quantity)
        })

        return character.copy(inventoryJson = updatedJson)
    }

    /**
     * Tries in order: a forced backend fetch, the repository cache, then available_models.json in
     * the files directory. The first success wins. An empty file result leaves the current list as
     * it was.
     */
    private fun loadAvailableModels() {
        viewModelScope.launch {
            try {
                val backendResult = modelRepository.getAvailableModels(forceRefresh = true)
                if (backendResult.isSuccess) {
                    val models = backendResult.getOrThrow()
                    _availableModels.value = models
                    return@launch
                }
                backendResult.exceptionOrNull()?.let {
                    Log.e("ChatViewModel", "Failed to load available models from backend, trying cache", it)
                }

                val cachedResult = modelRepository.getAvailableModels(forceRefresh = false)
                if (cachedResult.isSuccess) {
                    val models = cachedResult.getOrThrow()
                    _availableModels.value = models
                    return@launch
                }
                cachedResult.exceptionOrNull()?.let {
                    Log.e("ChatViewModel", "Cache also failed", it)
                }

                // Last resort: the model list saved to the app's files directory
                val models = try {
                    val cachedFile = java.io.File(context.filesDir, "available_models.json")
                    if (cachedFile.exists()) {
                        val modelsJson = cachedFile.readText()
                        // ignoreUnknownKeys lets the file carry fields that AvailableModel does
                        // not declare.
                        val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
                        json.decodeFromString<List<AvailableModel>>(modelsJson)
                    } else {
                        emptyList()
                    }
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "Error reading local cache file", e)
                    emptyList()
                }

                if (models.isNotEmpty()) {
                    _availableModels.value = models
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Error loading available models", e)
            }
        }
    }

    fun refreshAvailableModels() {
        viewModelScope.launch {
            try {
                showToast("正在刷新模型列表...")
                // Unlike the startup load, a failed refresh has no fallback and keeps the old
                // list.
                val result = modelRepository.getAvailableModels(forceRefresh = true)
                if (result.isSuccess) {
                    val models = result.getOrThrow()
                    _availableModels.value = models
                    showToast("模型列表已更新")
                } else {
                    result.exceptionOrNull()?.let {
                        Log.e("ChatViewModel", "Failed to refresh available models", it)
                        showToast("刷新失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Error refreshing available models", e)
                showToast("刷新失败")
            }
        }
    }

    fun getAvailableModelsForCurrentUser(): List<AvailableModel> {
        // Keeps models whose minVipLevel is at or below the user's level. For example, level 1
        // sees the minVipLevel 0 and 1 models.
        val vipLevel = userVipLevel.value
        return _availableModels.value.filter { model ->
            model.minVipLevel <= vipLevel
        }
    }

    /**
     * 装备/卸下物品：槽位写入 equipmentSlotsJson，物品在背包与槽位之间移动（applyEquipItem）。
     * A null item name empties the slot.
     */
    fun equipItem(character: DndCharacter, slotKey: String, itemName: String?) {
        // Runs in a coroutine so the slot and inventory update can suspend.
        viewModelScope.launch {
            applyEquipItem(character, slotKey, itemName)
        }
    }

    /**
     * 从物品栏装备物品：武器进主手（近战/远程），盾牌进副手，其余护甲进身体槽位，经 equipItem 写回。
     * Items that are neither a known weapon nor a known armor cannot be equipped from here.
     */
    fun equipInventoryItem(itemName: String) {
        // Nothing happens without a player character.
        val character = playerCharacter.value ?: return
        val weapon = EquipmentData.allWeapons.find { it.name == itemName }
        val armor = EquipmentData.allArmors.find { it.name == itemName }
        // Weapons are looked up before armor. Ranged weapons go to mainHandRanged and other
        // weapons to mainHandMelee; a shield goes to offHandMelee and any other armor to body.
        val slotKey = when {
            weapon != null ->
                if (weapon.type == WeaponType.SIMPLE_RANGED || weapon.type == WeaponType.MARTIAL_RANGED) "mainHandRanged"
                else "mainHandMelee"
            armor != null -> if (armor.type == ArmorType.SHIELD) "offHandMelee" else "body"
            else -> null
        }
        if (slotKey == null) {
            showToast("$itemName 无法装备")
            return
        }
        equipItem(character, slotKey, itemName)
    }

    /**
     * 在聊天中显示物品详情（ItemDescriptions）：作为一条系统旁白插入当前故事。
     * @param index 物品在物品栏中的位置（仅用于定位，不影响内容）
     */
    fun showItemDetailInChat(itemName: String, index: Int) {
        viewModelScope.launch {
            // Builds the text from the detail and skips blank parts. It is stored as a system-info
            // narration row tagged with the current story id, which may be null, and no model call
            // is made.
            val detail = ItemDescriptions.getDetail(itemName)
            val text = buildString {
                append("🎒 ${detail.name}")
                if (detail.category.isNotBlank()) append("（${detail.category}）")
                if (detail.description.isNotBlank()) append("\n${detail.description}")
                if (detail.tags.isNotEmpty()) append("\n${detail.tags.joinToString("、")}")
                if (detail.stats.isNotBlank()) append("\n${detail.stats}")
            }
            messageRepository.insertMessage(
                Message(
                    dollId = dollId,
                    content = text,
                    isUser = false,
                    messageType = MessageType.NARRATION,
                    messageSubtype = MessageSubtype.SYSTEM_INFO,
                    storyId = currentStory.value?.id
                )
            )
        }
    }

    /**
     * 剧情菜单「手机」：向主持人发送查看手机的行动，回复以旁白进入聊天。
     */
    suspend fun openStoryPhone() {
        handleDndModeMessageInternal("我拿出手机看了看。")
    }

    fun useInventoryItem(itemName: String) {
        viewModelScope.launch {
            try {
                // Removes one of the item, saves the character, then pushes it into the handler's
                // player-character flow, so the masked playerCharacter updates without a reload.
                val currentChar = playerCharacter.value ?: return@launch
                val updated = removeItemFromInventory(currentChar, itemName)
                characterRepository.updateCharacter(updated)
                dndChatHandler._playerCharacter.value = updated
                showToast("使用了 $itemName")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "使用物品失败", e)
                showToast("使用物品失败")
            }
        }
    }

    fun discardInventoryItem(itemName: String, quantity: Int) {
        viewModelScope.launch {
            try {
                val currentChar = playerCharacter.value ?: return@launch
                // Same as useInventoryItem, with the given quantity removed.
                val updated = removeItemFromInventory(currentChar, itemName, quantity)
                characterRepository.updateCharacter(updated)
                dndChatHandler._playerCharacter.value = updated
                showToast("丢弃了 $itemName x$quantity")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "丢弃物品失败", e)
                showToast("丢弃物品失败")
            }
        }
    }

    /**
     * Subtracts the quantity from the first entry with exactly that name and removes the entry at
     * zero or below. For example, 3 potions minus 5 removes the entry. A missing item leaves the
     * list as it was, but the JSON is still rewritten.
     */
    internal fun removeItemFromInventory(character: DndCharacter, itemName: String, quantity: Int = 1): DndCharacter {
        val gson = com.google.gson.Gson()

        val inventoryList = parseInventoryItems(character.inventoryJson).toMutableList()

        val existingIndex = inventoryList.indexOfFirst { it.name == itemName }
        if (existingIndex >= 0) {
            val existing = inventoryList[existingIndex]
            val newQuantity = existing.quantity - quantity
            if (newQuantity > 0) {
                inventoryList[existingIndex] = existing.copy(quantity = newQuantity)
            } else {
                inventoryList.removeAt(existingIndex)
            }
        }

        val updatedJson = gson.toJson(inventoryList.map { item ->
            mapOf("name" to item.name, "quantity" to item.quantity)
        })

        return character.copy(inventoryJson = updatedJson)
    }

}
