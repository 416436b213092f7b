package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.dnd.CharacterCreationStep
import com.galderen.ai.dnd.CharacterPreviewInfo
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.PoolType
import com.galderen.ai.dnd.data.StorySeed
import com.galderen.ai.dnd.data.StorySeedData
import com.galderen.ai.ui.components.SaveSlotData
import com.galderen.ai.ui.components.SelectableItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val dollId: String,
    private val messageRepository: MessageRepository,
    private val dndChatHandler: DndChatHandler,
    // 当前 Doll
    private val doll: StateFlow<Doll?>,
    // 相同输入在此时间窗口内只处理一次
    private val INPUT_DEBOUNCE_MS: Long
) : ViewModel() {

    // 防抖：记录上一次处理的输入和时间戳
    private var lastProcessedInput: String? = null
    private var lastProcessedTime: Long = 0L
    
    private val _showStorySeedDialog = MutableStateFlow(false)
    val showStorySeedDialog: StateFlow<Boolean> = _showStorySeedDialog
    
    private val _currentStorySeeds = MutableStateFlow<List<StorySeed>>(emptyList())

    private val _showSaveSlotDialog = MutableStateFlow(false)
    val showSaveSlotDialog: StateFlow<Boolean> = _showSaveSlotDialog
    private val _currentSaveSlots = MutableStateFlow<List<SaveSlotData>>(emptyList())
    
    private val _showCharacterCreationDialog = MutableStateFlow(false)
    private val _currentCreationStep = MutableStateFlow<CharacterCreationStep?>(null)
    private val _subStepRequest = MutableStateFlow<ChoiceRequest?>(null)
    private val _subStepPool = MutableStateFlow<List<SelectableItem>>(emptyList())
    private val _selectedSubStepIds = MutableStateFlow<List<String>>(emptyList())
    private val _generatedRandomName = MutableStateFlow<String?>(null)
    private val _characterPreviewInfo = MutableStateFlow<CharacterPreviewInfo?>(null)
    // 用于子属性更新的独立StateFlow
    private val _selectedRaceGroupId = MutableStateFlow("")
    private val _selectedSubraceId = MutableStateFlow("")
    private val _selectedClassId = MutableStateFlow("")
    private val _selectedSubclassId = MutableStateFlow("")
    private val _selectedFeatId = MutableStateFlow("")
    
    // Doll 预览信息
    private val _dollPreviewInfo = MutableStateFlow(CharacterPreviewInfo())
    
    /**
     * The handler gets the seeds before the visibility flag turns true.
     */
    fun showStorySeedDialog(seeds: List<StorySeed>) {
        _currentStorySeeds.value = seeds
        dndChatHandler.setStorySeeds(seeds)
        _showStorySeedDialog.value = true
    }
    
    fun hideStorySeedDialog() {
        _showStorySeedDialog.value = false
    }
    
    fun generateStorySeeds(): List<StorySeed> {
        // Each call returns a new random set of three, and nothing is stored here.
        return StorySeedData.getRandomSeeds(3)
    }
    
    fun showSaveSlotDialog(slots: List<SaveSlotData>) {
        _currentSaveSlots.value = slots
        _showSaveSlotDialog.value = true
    }
    
    fun hideSaveSlotDialog() {
        _showSaveSlotDialog.value = false
    }
    
    /**
     * All selections are reset, so the dialog reopens with no leftover choices.
     */
    fun hideCharacterCreationDialog() {
        _showCharacterCreationDialog.value = false
        resetCharacterCreationState()
        _subStepRequest.value = null
        _subStepPool.value = emptyList()
        _selectedSubStepIds.value = emptyList()
    }
    
    fun onToggleSubStepItem(itemId: String) {
        // Without an active sub-step request, toggling does nothing.
        val request = _subStepRequest.value ?: return
        dndChatHandler.onToggleSubItem(request.stepId, itemId)
        updateSelectedSubStepIds(request)
    }
    
    fun onConfirmSubStep() {
        // Without an active sub-step request, confirming does nothing.
        val request = _subStepRequest.value ?: return
        val messages = dndChatHandler.onConfirmSubStep(request.stepId)
        if (messages.isNotEmpty()) {
            insertSubStepMessages(messages)
        }
    }
    
    fun onSkipSubStep() {
        val request = _subStepRequest.value ?: return
        val messages = dndChatHandler.onSkipSubStep(request.stepId)
        if (messages.isNotEmpty()) {
            insertSubStepMessages(messages)
        }
    }
    
    private fun insertSubStepMessages(messages: List<Message>) {
        // Messages are inserted one after another in list order, and the work is cancelled with
        // the view model.
        viewModelScope.launch {
            for (message in messages) {
                messageRepository.insertMessage(message)
            }
        }
    }
    
    private fun updateSelectedSubStepIds(request: ChoiceRequest) {
        _selectedSubStepIds.value = when (request.poolType) {
            PoolType.SPELL_LEVEL_1, PoolType.SPELL_LEVEL_2, PoolType.SPELL_LEVEL_3 -> {
                // The outer branch admits only these three pool types, so the fallback level is
                // not reached.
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
            // A null or empty single selection becomes an empty list, the same as nothing chosen.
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
        // The branches are tried in order and the first match wins. An input matching none leaves
        // every selection unchanged.
        when {
            // A new race group clears the subrace, so a subrace from the earlier group is never
            // kept.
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
            // The class prefix ends in an underscore, not a colon, so "confirm_class_wizard"
            // stores "wizard".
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
                    CharacterCreationStep.SUBRACE -> _selectedSubraceId.value = ""
                    CharacterCreationStep.SUBCLASS -> _selectedSubclassId.value = ""
                    CharacterCreationStep.FEAT -> _selectedFeatId.value = ""
                    else -> {}
                }
            }
            // Random and quick creation clear every stored selection, race through feat.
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
    
    /**
     * This reads from the handler each time rather than from the cached preview flow.
     */
    fun getCharacterPreviewInfo(): CharacterPreviewInfo? {
        return dndChatHandler.getCharacterPreviewInfo()
    }
    
    fun increaseAbilityScore(ability: String) {
        dndChatHandler.increaseAbilityScore(ability)
        // The preview is re-read after each change so the flow shows the handler's current scores.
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
    private suspend fun notifyDollStoryModeStarted(storyName: String, characterName: String) {
        // Failures are swallowed, and a missing doll or auth session returns without notifying.
        try {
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
            
            // Exceptions thrown inside this coroutine are not caught by the surrounding try.
            viewModelScope.launch {
                notifyDollStoryModeStartedBody(currentDoll, notificationMessage, session)
            }
        } catch (e: Exception) {
            // 通知失败时静默忽略
        }
    }
}
