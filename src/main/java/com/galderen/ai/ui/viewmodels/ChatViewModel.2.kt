package com.galderen.ai.ui.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.GoalCompletionEvent
import com.galderen.ai.data.local.entity.GoalProgressEvent
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.model.AvailableModel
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
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Screen state for one doll's chat, keyed by the dollId navigation argument. The DnD flows come
 * from a shared DndChatHandler and are masked by activeDollId, so another doll's game never leaks
 * into this screen.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val dollRepository: DollRepository,
    private val ttsRepository: TtsRepository,
    private val userPreferences: UserPreferences,
    private val userProfilePreferences: UserProfilePreferences,
    private val petDialogManager: PetDialogManager,
    private val floatingWindowSettings: FloatingWindowSettings,
    private val taskRepository: TaskRepository,
    private val documentRepository: DocumentRepository,
    private val modelRepository: ModelRepository,
    private val intimacyService: IntimacyService,
    private val emotionService: EmotionService,
    private val dndChatHandler: DndChatHandler,
    private val saveLoadService: SaveLoadService,
    private val goalSystem: GoalSystem,
    private val dndStoryRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    private val npcAvatarService: NpcAvatarService,
    @ApplicationContext private val context: Context,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * A missing argument becomes "", so the per-doll preference key, message query and
     * activeDollId checks all run against "" instead of failing.
     */
    private val dollId: String = savedStateHandle.get<String>("dollId") ?: ""

    private val turnMutex = Mutex()

    /**
     * Starts at construction time, so a new screen counts as recent user input rather than as idle
     * since epoch zero.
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
     * Like isDndMode, each flow below falls back to null or "" whenever the handler's active doll
     * is not this one.
     */
    val currentStory: StateFlow<DndStory?> = dndChatHandler.currentStory
        .combine(dndChatHandler.activeDollId) { story, activeId ->
            if (activeId == dollId) story else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val playerCharacter: StateFlow<DndCharacter?> = dndChatHandler.playerCharacter
        .combine(dndChatHandler.activeDollId) { char, activeId ->
            if (activeId == dollId) char else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val creationStep: StateFlow<CharacterCreationStep?> = dndChatHandler.creationStep
        .combine(dndChatHandler.activeDollId) { step, activeId ->
            if (activeId == dollId) step else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val dollCharacterName: StateFlow<String> = dndChatHandler.dollCharacterName
        .combine(dndChatHandler.activeDollId) { name, activeId ->
            if (activeId == dollId) name else ""
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    val dollCharacter: StateFlow<DndCharacter?> = dndChatHandler.dollCharacter
        .combine(dndChatHandler.activeDollId) { char, activeId ->
            if (activeId == dollId) char else null
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val playerNpcAvatarUrl: StateFlow<String> = dndChatHandler.playerNpcAvatarUrl
        .combine(dndChatHandler.activeDollId) { url, activeId ->
            if (activeId == dollId) url else ""
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    val dollNpcAvatarUrl: StateFlow<String> = dndChatHandler.dollNpcAvatarUrl
        .combine(dndChatHandler.activeDollId) { url, activeId ->
            if (activeId == dollId) url else ""
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    private val _showStorySeedDialog = MutableStateFlow(false)
    val showStorySeedDialog: StateFlow<Boolean> = _showStorySeedDialog.asStateFlow()

    private val _currentStorySeeds = MutableStateFlow<List<StorySeed>>(emptyList())
    val currentStorySeeds: StateFlow<List<StorySeed>> = _currentStorySeeds.asStateFlow()

    private val _showSaveSlotDialog = MutableStateFlow(false)
    val showSaveSlotDialog: StateFlow<Boolean> = _showSaveSlotDialog.asStateFlow()

    private val _currentSaveSlots = MutableStateFlow<List<SaveSlotData>>(emptyList())
    val currentSaveSlots: StateFlow<List<SaveSlotData>> = _currentSaveSlots.asStateFlow()

    private val _showCharacterCreationDialog = MutableStateFlow(false)
    val showCharacterCreationDialog: StateFlow<Boolean> = _showCharacterCreationDialog.asStateFlow()

    private val _currentCreationStep = MutableStateFlow<CharacterCreationStep?>(null)
    val currentCreationStep: StateFlow<CharacterCreationStep?> = _currentCreationStep.asStateFlow()

    private val _subStepRequest = MutableStateFlow<ChoiceRequest?>(null)
    val subStepRequest: StateFlow<ChoiceRequest?> = _subStepRequest.asStateFlow()

    private val _subStepPool = MutableStateFlow<List<SelectableItem>>(emptyList())
    val subStepPool: StateFlow<List<SelectableItem>> = _subStepPool.asStateFlow()

    private val _selectedSubStepIds = MutableStateFlow<List<String>>(emptyList())
    val selectedSubStepIds: StateFlow<List<String>> = _selectedSubStepIds.asStateFlow()

    private val _generatedRandomName = MutableStateFlow<String?>(null)
    val generatedRandomName: StateFlow<String?> = _generatedRandomName.asStateFlow()

    // Preview state
    private val _characterPreviewInfo = MutableStateFlow<CharacterPreviewInfo?>(null)
    val characterPreviewInfo: StateFlow<CharacterPreviewInfo?> = _characterPreviewInfo.asStateFlow()

    private val _dollPreviewInfo = MutableStateFlow<CharacterPreviewInfo?>(null)
    val dollPreviewInfo: StateFlow<CharacterPreviewInfo?> = _dollPreviewInfo.asStateFlow()

    private val _selectedRaceGroupId = MutableStateFlow("")
    val selectedRaceGroupId: StateFlow<String> = _selectedRaceGroupId.asStateFlow()

    private val _selectedSubraceId = MutableStateFlow("")
    val selectedSubraceId: StateFlow<String> = _selectedSubraceId.asStateFlow()

    private val _selectedClassId = MutableStateFlow("")
    val selectedClassId: StateFlow<String> = _selectedClassId.asStateFlow()

    private val _selectedSubclassId = MutableStateFlow("")
    val selectedSubclassId: StateFlow<String> = _selectedSubclassId.asStateFlow()

    private val _selectedFeatId = MutableStateFlow("")
    val selectedFeatId: StateFlow<String> = _selectedFeatId.asStateFlow()

    /**
     * These goal flows come straight from goalSystem, without the activeDollId masking used for
     * the DnD flows above.
     */
    val currentGoals: StateFlow<List<PlayerGoal>> = goalSystem.currentGoals
    val goalProgressEvents: StateFlow<GoalProgressEvent?> = goalSystem.progressEvents
    val goalCompletionEvents: StateFlow<GoalCompletionEvent?> = goalSystem.completionEvents

    private val _saveSlots = MutableStateFlow<List<SaveLoadService.SaveSlot>>(emptyList())
    val saveSlots: StateFlow<List<SaveLoadService.SaveSlot>> = _saveSlots.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // Bumping this reloads the doll
    private val _refreshTrigger = MutableStateFlow(0)

    /**
     * flatMapLatest drops the previous getDollById subscription on every bump and re-queries, so
     * an updated row is read back.
     */
    val doll: StateFlow<Doll?> = _refreshTrigger
        .flatMapLatest { dollRepository.getDollById(dollId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val dollName: StateFlow<String> = doll.map { it?.name ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    /**
     * Follows the masked playerCharacter, so it is "" outside this doll's DnD session.
     */
    val userCharacterName: StateFlow<String> = playerCharacter.map { char ->
        char?.name ?: ""
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // Messages of this doll, without those from before the last history clear
    val messages: StateFlow<List<Message>> = messageRepository.getMessagesByDollId(dollId)
        .combine(chatHistoryClearCutoff) { messageList, clearCutoff ->
            val filtered = if (clearCutoff > 0L) {
                // The comparison is strict: with a cutoff of 1000, a message stamped 1000 is
                // hidden and one stamped 1001 is shown. A cutoff of 0 means history was never
                // cleared.
                messageList.filter { it.timestamp > clearCutoff }
            } else {
                messageList
            }
            filtered
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // NPC name → avatar URL, rebuilt when messages change
    val npcAvatars: StateFlow<Map<String, String>> = messages.map { messageList ->
        val npcNames = messageList
            .filter { !it.isUser && it.role != "narrator" && it.role != "system" }
            .mapNotNull { it.npcName }
            .filter { it.isNotBlank() }
            .distinct()

        val avatarMap = mutableMapOf<String, String>()
        // Lookups run one name at a time, and first() takes a single snapshot per name. A name
        // with no character row or a blank avatarUrl is left out of the map. The whole map is
        // rebuilt on every messages emission.
        npcNames.forEach { name ->
            val character = characterRepository.getCharacterByName(dollId, name).first()
            if (character != null && character.avatarUrl.isNotBlank()) {
                avatarMap[name] = character.avatarUrl
            }
        }
        avatarMap.toMap()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _currentResponse = MutableStateFlow("")
    val currentResponse: StateFlow<String> = _currentResponse.asStateFlow()

    private val _isTtsLoading = MutableStateFlow<String?>(null)
    val isTtsLoading: StateFlow<String?> = _isTtsLoading.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _isProcessingVoice = MutableStateFlow(false)
    val isProcessingVoice: StateFlow<Boolean> = _isProcessingVoice.asStateFlow()

    private val _pendingImages = MutableStateFlow<List<String>>(emptyList())
    val pendingImages: StateFlow<List<String>> = _pendingImages.asStateFlow()

    /**
     * Until the doll loads, the UI sees auto-play on, deep thinking off and the hard-coded chat
     * model.
     */
    val isVoiceAutoPlayEnabled: StateFlow<Boolean> = doll.map { it?.isVoiceAutoPlayEnabled ?: true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val chatModel: StateFlow<String> = doll.map { it?.chatModel ?: "doubao-1-5-lite-32k-250115" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "doubao-1-5-lite-32k-250115")

    // Core tier detection
    private val _isCoreTierMode = MutableStateFlow(true)
    /**
     * Starts as true until initCoreTierMode sets the real value.
     */
    val isCoreTierMode: StateFlow<Boolean> = _isCoreTierMode.asStateFlow()

    // Inspiration
    private val _inspirationResult = MutableStateFlow<String?>(null)
    val inspirationResult: StateFlow<String?> = _inspirationResult.asStateFlow()

    private val _isGeneratingInspiration = MutableStateFlow(false)
    val isGeneratingInspiration: StateFlow<Boolean> = _isGeneratingInspiration.asStateFlow()

    val userAvatar: StateFlow<String> = userProfilePreferences.userProfile.map { it.avatarUri ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // Document processing state
    private val _isProcessingDocument = MutableStateFlow(false)
    val isProcessingDocument: StateFlow<Boolean> = _isProcessingDocument.asStateFlow()

    // Available models list
    private val _availableModels = MutableStateFlow<List<AvailableModel>>(emptyList())
    val availableModels: StateFlow<List<AvailableModel>> = _availableModels.asStateFlow()

    // User VIP level
    val userVipLevel: StateFlow<Int> = userProfilePreferences.userProfile.map { it.vipLevel }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val isDeepThinkingEnabled: StateFlow<Boolean> = doll.map { it?.isDeepThinkingEnabled ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Insufficient credits event
    private val _insufficientCreditsEvent = MutableStateFlow<String?>(null)
    val insufficientCreditsEvent: StateFlow<String?> = _insufficientCreditsEvent.asStateFlow()

    // General error event
    private val _errorEvent = MutableStateFlow<String?>(null)
    val errorEvent: StateFlow<String?> = _errorEvent.asStateFlow()

    // Long response confirmation dialog event
    private val _longResponseConfirmEvent = MutableStateFlow<String?>(null)
    val longResponseConfirmEvent: StateFlow<String?> = _longResponseConfirmEvent.asStateFlow()

    init {
        // Load available models on startup
        loadAvailableModels()

        // Detect core tier mode on startup
        viewModelScope.launch {
            initCoreTierMode()
        }

        // Reload the model list when the VIP level changes
        viewModelScope.launch {
            // Null skips the first emission, because init already loaded the list. A change from 0
            // to 1 reloads it, and repeated 0 values do not.
            var lastVipLevel: Int? = null
            userVipLevel.collect { level ->
                if (lastVipLevel != null && lastVipLevel != level) {
                    loadAvailableModels()
                }
                lastVipLevel = level
            }
        }

        viewModelScope.launch {
            // Suspends until the doll row first loads. This collection also keeps the
            // WhileSubscribed doll flow active meanwhile.
            val currentDoll = doll.filter { it != null }.first() ?: return@launch

            // Lock core chat models for free users — fallback to the first free model
            if (userVipLevel.value == 0) {
                // Reads whatever list is loaded at this moment. If it is empty, no model counts as
                // free and the hard-coded model becomes the fallback.
                val freeModels = _availableModels.value
                    .filter { it.minVipLevel == 0 }
                    .map { it.modelId }

                // Deep thinking alone forces the fallback, even when the current model is free.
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
                    // Bumped so the doll flow re-queries and the UI shows the downgraded model.
                    _refreshTrigger.value++
                }
            }

            // A failed emotion check is only logged, so the session-start check below still runs.
            try {
                emotionService.checkAndUpdateEmotion(dollId)
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Failed to check emotion on init: " + e.message)
            }

            // This checks the filtered list, so a cleared history also counts as empty. The
            // greeting is then skipped for dolls that are not new or that are in DnD mode.
            if (messages.value.isEmpty()) {
                if (isNewDoll() && !isDndMode.value) {
                    ensureSessionStartIfNeeded()
                }
            }
        }

        viewModelScope.launch {
            var wasDndMode = false
            // wasDndMode detects the step out of a full DnD session: flag on, character set and
            // story set, then any of them lost. Only that transition opens the save-slot dialog,
            // once.
            combine(isDndMode, playerCharacter, currentStory) { isDnd, char, story ->
                Triple(isDnd, char, story)
            }.collect { (isDnd, char, story) ->
                if (isDnd && char != null && story != null) {
                    // Reads creationStep at the moment of the combine emission. The collector
                    // below also drives the same dialog flags from creationStep changes.
                    creationStep.value?.let { step ->
                        _currentCreationStep.value = step
                        _showCharacterCreationDialog.value = true
                    } ?: run {
                        _showCharacterCreationDialog.value = false
                    }
                    wasDndMode = true
                } else if (wasDndMode) {
                    wasDndMode = false
                    _showSaveSlotDialog.value = true
                    refreshSaveSlots()
                }
            }
        }

        viewModelScope.launch {
            creationStep.collect { step ->
                if (step != null) {
                    _currentCreationStep.value = step
                    _showCharacterCreationDialog.value = true
                } else {
                    _showCharacterCreationDialog.value = false
                }
            }
        }

        // A null request is ignored, so the last request stays shown. Each new request clears the
        // previous selection.
        viewModelScope.launch {
            dndChatHandler.subStepRequest.collect { request ->
                if (request != null) {
                    _subStepRequest.value = request
                    _selectedSubStepIds.value = emptyList()
                }
            }
        }
        viewModelScope.launch {
            dndChatHandler.subStepPool.collect { pool ->
                _subStepPool.value = pool
            }
        }

        // Watch for doll preview changes
        viewModelScope.launch {
            // Only the fact that a version was emitted matters. While the creation dialog is
            // closed, emissions are ignored.
            dndChatHandler.dollPreviewVersion.collect {
                // Reload the doll while the creation dialog is open
                if (_showCharacterCreationDialog.value) {
                    _refreshTrigger.value++
                }
            }
        }

        // Start story proactive trigger watcher
        startStoryProactiveWatcher()
    }

    private var lastProcessedInput = ""
    private val INPUT_DEBOUNCE_MS = 500L // 500ms debounce

    companion object
}
