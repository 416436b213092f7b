package com.galderen.ai.ui.viewmodels

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.GoalCompletionEvent
import com.galderen.ai.data.local.entity.GoalProgressEvent
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.model.AvailableModel
import com.galderen.ai.data.remote.api.InspirationResult
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.dnd.CharacterCreationStep
import com.galderen.ai.dnd.CharacterPreviewInfo
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.StorySeed
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.ui.components.SaveSlotData
import com.galderen.ai.ui.components.SelectableItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class ChatViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val dollRepository: DollRepository,
    private val userStore: UserStore,
    private val worldRepository: com.galderen.ai.data.repository.WorldRepository,
    private val context: Context,
    private val onboardingSettingsManager: OnboardingSettingsManager,
    private val dndModeSetter: com.galderen.ai.dnd.state.DndModeSetter,
    private val dndChatHandler: DndChatHandler,
    private val characterUpdateRepository: com.galderen.ai.data.repository.CharacterUpdateRepository,
    private val dollLevelPointsService: com.galderen.ai.data.local.seed.DollLevelPointsService,
) : ViewModel() {

    /**
     * These are the handler's and mode setter's own flows, passed through unchanged, so their
     * state lives in those objects and is shared with anything else that uses them.
     */
    val isDndMode: StateFlow<Boolean> = dndModeSetter.isDndMode
    val currentStory: StateFlow<DndStory?> = dndChatHandler.currentStory
    val playerCharacter: StateFlow<DndCharacter?> = dndChatHandler.playerCharacter
    
    // Creation state flows
    val creationStep: StateFlow<CharacterCreationStep> = dndChatHandler.creationStep
    val dollCharacterName: StateFlow<String> = dndChatHandler.dollCharacterName
    val dollCharacter: StateFlow<DndCharacter?> = dndChatHandler.dollCharacter
    val playerNpcAvatarUrl: StateFlow<String?> = dndChatHandler.playerNpcAvatarUrl
    val dollNpcAvatarUrl: StateFlow<String?> = dndChatHandler.dollNpcAvatarUrl
    val showStorySeedDialog: StateFlow<Boolean> = dndChatHandler.showStorySeedDialog
    val currentStorySeeds: StateFlow<List<StorySeed>?> = dndChatHandler.currentStorySeeds

    val showSaveSlotDialog: StateFlow<Boolean> = dndChatHandler.showSaveSlotDialog
    val currentSaveSlots: StateFlow<List<SaveSlotData>?> = dndChatHandler.currentSaveSlots

    // Step-by-step character creation dialog
    val showCharacterCreationDialog: StateFlow<Boolean> = dndChatHandler.showCharacterCreationDialog
    val currentCreationStep: StateFlow<CharacterCreationStep> = dndChatHandler.currentCreationStep
    val subStepRequest: StateFlow<ChoiceRequest?> = dndChatHandler.subStepRequest
    val subStepPool: StateFlow<List<SelectableItem>> = dndChatHandler.subStepPool
    val selectedSubStepIds: StateFlow<List<String>> = dndChatHandler.selectedSubStepIds
    val generatedRandomName: StateFlow<String> = dndChatHandler.generatedRandomName
    val characterPreviewInfo: StateFlow<CharacterPreviewInfo?> = dndChatHandler.characterPreviewInfo
    val dollPreviewInfo: StateFlow<CharacterPreviewInfo?> = dndChatHandler.dollPreviewInfo
    val selectedRaceGroupId: StateFlow<String?> = dndChatHandler.selectedRaceGroupId
    val selectedSubraceId: StateFlow<String?> = dndChatHandler.selectedSubraceId
    val selectedClassId: StateFlow<String?> = dndChatHandler.selectedClassId
    val selectedSubclassId: StateFlow<String?> = dndChatHandler.selectedSubclassId
    val selectedFeatId: StateFlow<String?> = dndChatHandler.selectedFeatId

    // Goals
    val currentGoals: StateFlow<List<PlayerGoal>> = dndModeSetter.currentGoals
    val goalProgressEvents: StateFlow<GoalProgressEvent?> = dndModeSetter.goalProgressEvents
    val goalCompletionEvents: StateFlow<GoalCompletionEvent?> = dndModeSetter.goalCompletionEvents

    /**
     * Starts empty until slots are loaded, so an empty list can also mean nothing has been read
     * yet.
     */
    private val _saveSlots = MutableStateFlow<List<SaveLoadService.SaveSlot>>(emptyList())
    val saveSlots: StateFlow<List<SaveLoadService.SaveSlot>> = _saveSlots

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving

    val doll: StateFlow<Doll?>

    val dollName: StateFlow<String>

    val userCharacterName: StateFlow<String>

    val messages: StateFlow<List<Message>>

    val npcAvatars: StateFlow<Map<String, String>>

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    val currentResponse: StateFlow<String?>

    private val _isTtsLoading = MutableStateFlow<String?>(null)
    val isTtsLoading: StateFlow<String?> = _isTtsLoading

    val isRecording: StateFlow<Boolean>
    val isProcessingVoice: StateFlow<Boolean>

    private val _pendingImages = MutableStateFlow<List<ImageAttachment>>(emptyList())
    val pendingImages: StateFlow<List<ImageAttachment>> = _pendingImages

    val isVoiceAutoPlayEnabled: StateFlow<Boolean>

    val chatModel: StateFlow<String>

    /**
     * Written only inside this class. The UI reads it through isCoreTierMode.
     */
    private val _isCoreTierMode: MutableStateFlow<Boolean>
    val isCoreTierMode: StateFlow<Boolean>

    val inspirationResult: StateFlow<InspirationResult?>

    val isGeneratingInspiration: StateFlow<Boolean>

    val userAvatar: StateFlow<String?>

    val isProcessingDocument: StateFlow<Boolean>

    val availableModels: StateFlow<List<AvailableModel>>

    val userVipLevel: StateFlow<Int>

    val isDeepThinkingEnabled: StateFlow<Boolean>

    private val _insufficientCreditsEvent: MutableStateFlow<InsufficientCreditsEvent?>
    val insufficientCreditsEvent: StateFlow<InsufficientCreditsEvent?>

    private val _errorEvent: MutableStateFlow<String?>
    val errorEvent: StateFlow<String?>

    private val _longResponseConfirmEvent: MutableStateFlow<LongResponseConfirmEvent?>
    val longResponseConfirmEvent: StateFlow<LongResponseConfirmEvent?>

    /**
     * Delegates to the handler, so the answer follows the handler's creation state, not anything
     * stored here.
     */
    fun isDollCreation(): Boolean = dndChatHandler.isDollCreation()

    /**
     * No-op while the doll is null. Writing the doll back stamps updatedAt, and the new value
     * comes back through the doll flow rather than being set here.
     */
    fun setVoiceAutoPlayEnabled(enabled: Boolean) {
        viewModelScope.launch {
            doll.value?.let { currentDoll ->
                dollRepository.updateDoll(currentDoll.copy(
                    updatedAt = System.currentTimeMillis(),
                    isVoiceAutoPlayEnabled = enabled
                ))
            }
        }
    }

    private suspend fun initCoreTierMode() {
        // Suspends until the doll flow emits a non-null doll. Any mode string other than
        // "specific_model", including an empty or unknown one, counts as core tier.
        val currentDoll = doll.filterNotNull().first()
        _isCoreTierMode.value = currentDoll.modelSelectMode != "specific_model"
    }

    fun setChatModel(model: String) {
        val normalized = normalizeChatModel(model)
        // The mode is read from the current tier flag before launching, so changing the model
        // keeps the current tier mode instead of switching to "specific_model".
        val modeValue = if (_isCoreTierMode.value) "core_tier" else "specific_model"
        viewModelScope.launch {
            // If no doll has loaded yet, the model change is dropped and nothing is stored.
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
    private fun resolveApiModel(): String {
        // Always returns the same name, whatever the doll's chat model or tier mode, so routing
        // never follows the user's choice.
        return "qwen3.5-flash"
    }

    /** Returns the model to use for chat request */
    private fun resolvePreferredModel(): String? {
        // Core tier sends no model; otherwise the user-selected model is sent
        return if (_isCoreTierMode.value) null else chatModel.value
    }

    /**
     * Same pattern as setVoiceAutoPlayEnabled: nothing is written until a doll has loaded.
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
     * Resetting to null marks the event as handled. A StateFlow keeps its last value, so without
     * this the same dialog would show again on the next collection.
     */
    fun consumeInsufficientCreditsEvent() {
        _insufficientCreditsEvent.value = null
    }

    /**
     * Clears the last error so it is not shown again after recomposition or resubscription.
     */
    fun consumeErrorEvent() {
        _errorEvent.value = null
    }

    /**
     * Clears the pending confirmation so it is shown only once.
     */
    fun consumeLongResponseConfirmEvent() {
        _longResponseConfirmEvent.value = null
    }

}
