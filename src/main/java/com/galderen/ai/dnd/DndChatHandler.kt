package com.galderen.ai.dnd

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.ai.FeedbackParser
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.narrative.NpcAvatarService
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.dnd.service.CheckProcessor
import com.galderen.ai.dnd.service.CheckQueueManager
import com.galderen.ai.dnd.service.StoryBibleManager
import com.galderen.ai.dnd.service.TimeService
import com.galderen.ai.doll.positioning.DollPositioningService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As a singleton, this mode and creation state are shared by every caller.
 */
@Singleton
class DndChatHandler @Inject constructor(
    private val storyRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    private val messageRepository: MessageRepository,
    private val dollRepository: DollRepository,
    private val timeService: TimeService,
    private val positioningService: DollPositioningService,
    private val goalSystem: GoalSystem,
    private val saveLoadService: SaveLoadService,
    private val storyBibleManager: StoryBibleManager,
    private val dndAiService: DndAiService,
    private val checkProcessor: CheckProcessor,
    private val checkQueueManager: CheckQueueManager,
    private val feedbackParser: FeedbackParser,
    private val npcAvatarService: NpcAvatarService
) {
    companion object {
        private const val TAG = "DndChatHandler"
        
    }

    // 是否处于DND跑团模式
    private val _isDndMode = MutableStateFlow(false)
    val isDndMode: StateFlow<Boolean> = _isDndMode.asStateFlow()
    
    // 当前跑团房间
    val _currentStory = MutableStateFlow<DndStory?>(null)
    val currentStory: StateFlow<DndStory?> = _currentStory.asStateFlow()
    
    // 当前玩家角色
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    val playerCharacter: StateFlow<DndCharacter?> = _playerCharacter.asStateFlow()

    // 玩家跑团NPC化身头像路径
    private val _playerNpcAvatarUrl = MutableStateFlow("")
    val playerNpcAvatarUrl: StateFlow<String> = _playerNpcAvatarUrl.asStateFlow()

    // 玩偶NPC化身头像路径
    private val _dollNpcAvatarUrl = MutableStateFlow("")
    val dollNpcAvatarUrl: StateFlow<String> = _dollNpcAvatarUrl.asStateFlow()
    
    // 角色创建中的状态
    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)
    val creationStep: StateFlow<CharacterCreationStep?> = _creationStep.asStateFlow()

    // ═══════════════════════════════════════════════════
    // 多级选择 UI 状态（子步骤）
    // ═══════════════════════════════════════════════════
    // 当前引导步骤
    private val _subStepRequest = MutableStateFlow<com.galderen.ai.dnd.data.ChoiceRequest?>(null)
    val subStepRequest: StateFlow<com.galderen.ai.dnd.data.ChoiceRequest?> = _subStepRequest.asStateFlow()

    // 当前可选池
    private val _subStepPool = MutableStateFlow<List<com.galderen.ai.ui.components.SelectableItem>>(emptyList())
    val subStepPool: StateFlow<List<com.galderen.ai.ui.components.SelectableItem>> = _subStepPool.asStateFlow()
    // ═══════════════════════════════════════════════════

    // 当前角色创建流程是否为玩偶创建
    val isDollCreation: Boolean
        get() = creationState.isForDoll

    // 玩偶跑团命名
    private val _dollCharacterName = MutableStateFlow("")
    val dollCharacterName: StateFlow<String> = _dollCharacterName.asStateFlow()

    // 玩偶跑团角色数据（当前跑团房间活跃的玩偶角色）
    private val _dollCharacter = MutableStateFlow<DndCharacter?>(null)
    val dollCharacter: StateFlow<DndCharacter?> = _dollCharacter.asStateFlow()

    // 当前动作的时间戳
    private var currentActionTimestamp = System.currentTimeMillis()

    // 当前活跃玩偶ID
    private val _activeDollId = MutableStateFlow<String?>(null)
    val activeDollId: StateFlow<String?> = _activeDollId.asStateFlow()

    // 玩偶跑团头像预览版本计数器
    private val _dollPreviewVersion = MutableStateFlow(0)
    val dollPreviewVersion: StateFlow<Int> = _dollPreviewVersion.asStateFlow()

    // 当前正在跑团的玩偶ID
    private var currentDollId: String = ""

    private val gson = Gson()
    
    // ═══════════════════════════════════════════════════════════
    // 检定系统集成
    // ═══════════════════════════════════════════════════════════

    // 掷骰过程中暂存的关联 dollId
    private var pendingDiceDollId: String? = null

    // 暂存的检定请求与结果
    private var pendingDiceRequest: com.galderen.ai.dnd.narrative.DiceRequestMessage? = null
    private var pendingDiceResult: com.galderen.ai.dnd.narrative.DiceResultMessage? = null

    // 叙事中获得的金币累计及其所属跑团房间
    private var narrativeGoldGained: Int = 0
    /**
     * Gold accumulated in the narrative is tied to this story id.
     */
    private var storyIdForGoldTracker: Long? = null

    /**
     * Returns (intercepted, messages). First is true only when DnD startup was triggered here, and
     * second then holds the startup messages. Every other path returns (false, null), and the
     * caller continues with normal chat.
     */
    suspend fun checkDndIntent(content: String, dollId: String): Pair<Boolean, List<Message>?> {
        // Keyword checks match against the lowercased text. The AI judgement below still receives
        // the original content.
        val lower = content.lowercase()
        
        // 0. 检测退出意图（必须在任何跑团逻辑之前）
        if (detectExitIntent(lower)) {
            return Pair(false, null)
        }
        
        // 0.5 如果正在创建角色但切换了玩偶 → 取消创建流程，让新玩偶重新开始
        if (_creationStep.value != null && currentDollId != dollId) {
            cancelStartupPhase()
            // 不 return，继续执行下方逻辑，让新玩偶开始跑团意图检测
        }

        // 0.7 如果正在跑团但切换了玩偶 → 自动退出跑团
        if (_isDndMode.value && currentDollId != dollId) {
            exitDndMode()
            // 不 return，继续执行下方逻辑，让新玩偶开始跑团意图检测
        }

        // 1. 已在跑团模式 → 不拦截，走普通聊天链路
        if (_isDndMode.value) {
            return Pair(false, null)
        }
        
        // 2. 正在创建角色中 → 不拦截，走普通聊天链路
        if (_creationStep.value != null) {
            return Pair(false, null)
        }
        
        // 3. 检测明确的跑团指令 → 直接启动跑团（不需要AI确认）
        if (isExplicitDndCommand(lower)) {
            return triggerDndStartup(dollId, "explicit_command")
        }
        
        // 4. 粗筛：只有包含相关关键词才去调用AI判断
        if (!hasPotentialDndInterest(lower)) {
            return Pair(false, null)
        }
        
        // 5. AI判断是否想跑团
        val aiJudgedYes = dndAiService.checkStoryIntent(content)
        
        if (aiJudgedYes) {
            return triggerDndStartup(dollId, "ai_intent")
        }
        
        return Pair(false, null)
    }

    // 绑定玩偶并启动跑团模式
    private suspend fun triggerDndStartup(dollId: String, source: String): Pair<Boolean, List<Message>?> {
        // The doll is recorded before startup so that later messages can be compared against it to
        // detect a doll switch.
        currentDollId = dollId
        positioningService.switchToDndMode(dollId)
        val messages = startDndMode(dollId)
        return Pair(true, messages)
    }
    
    
    // ========== 角色创建流程 ==========
    // 使用 CharacterCreationState 管理流程状态
    private val creationState = CharacterCreationState()

    // 容器类物品关键词
    private val containerKeywords: List<String> = listOf("包", "套组", "背包", "小袋", "套件", "工具")
}
