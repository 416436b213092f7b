package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.ActiveEffect
import com.galderen.ai.data.local.entity.CooldownEntry
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.DollRole
import com.galderen.ai.data.local.entity.EquipmentSlots
import com.galderen.ai.data.local.entity.GoalCategory
import com.galderen.ai.data.local.entity.GoalStatus
import com.galderen.ai.data.local.entity.GoalType
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.local.entity.SpellcastingData
import com.galderen.ai.data.remote.api.ChatMessage
import com.galderen.ai.data.remote.api.InsufficientCreditsException
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.dnd.ai.CharacterCreationPromptBuilder
import com.galderen.ai.dnd.ai.DmPromptBuilder
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.ai.FeedbackParser
import com.galderen.ai.dnd.data.AutoGrant
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.CharacterClass
import com.galderen.ai.dnd.data.ChoiceRequest
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.CoolDownAbilityData
import com.galderen.ai.dnd.data.EquipmentData
import com.galderen.ai.dnd.data.Feat
import com.galderen.ai.dnd.data.FeatData
import com.galderen.ai.dnd.data.MpSpCalculator
import com.galderen.ai.dnd.data.PoolType
import com.galderen.ai.dnd.data.RaceData
import com.galderen.ai.dnd.data.RaceGroupData
import com.galderen.ai.dnd.data.SkillData
import com.galderen.ai.dnd.data.Spell
import com.galderen.ai.dnd.data.SpellData
import com.galderen.ai.dnd.data.StoryArc
import com.galderen.ai.dnd.data.StorySeed
import com.galderen.ai.dnd.data.StorySeedData
import com.galderen.ai.dnd.data.WeaponProperty
import com.galderen.ai.dnd.data.WorldBible
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.narrative.AiDiceRoll
import com.galderen.ai.dnd.narrative.AiDiceValidator
import com.galderen.ai.dnd.narrative.CharacterStateSnapshot
import com.galderen.ai.dnd.narrative.DiceRequestMessage
import com.galderen.ai.dnd.narrative.DiceResultMessage
import com.galderen.ai.dnd.narrative.ItemChange
import com.galderen.ai.dnd.narrative.NarrationMessage
import com.galderen.ai.dnd.narrative.NarrativeMessageParser
import com.galderen.ai.dnd.narrative.NpcAvatarService
import com.galderen.ai.dnd.narrative.NpcStateDelta
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.dnd.service.AttributeRecommender
import com.galderen.ai.dnd.service.BatchCheckResult
import com.galderen.ai.dnd.service.CheckProcessor
import com.galderen.ai.dnd.service.CheckQueueManager
import com.galderen.ai.dnd.service.DiceService
import com.galderen.ai.dnd.service.PendingCheck
import com.galderen.ai.dnd.service.StoryBibleManager
import com.galderen.ai.dnd.service.TimeService
import com.galderen.ai.doll.positioning.DollPositioningService
import com.galderen.ai.ui.components.NarrationMessageBuilder
import com.galderen.ai.ui.components.SelectableItem
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * D&D模式聊天处理器
 *
 * 核心职责：
 * 1. 处理用户输入，调用DM主持人进行叙事交互
 * 2. 解析AI回复中的属性检定请求并交由CheckProcessor处理
 * 3. 管理角色创建对话流程，在关键消息上添加操作按钮
 * 4. 角色、背包、法术、任务、时间与存档信息的展示；目标与存档系统
 *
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
    internal val dndAiService: DndAiService,
    private val checkProcessor: CheckProcessor,
    private val checkQueueManager: CheckQueueManager,
    private val feedbackParser: FeedbackParser,
    private val npcAvatarService: NpcAvatarService
) {
    companion object {
        private const val TAG = "DndChatHandler"
        // 掷骰后等待 AI 后续叙事的最短"思考"时间
        private const val MIN_THINK_DELAY_MS = 4000L
    }

    // 是否处于DND跑团模式
    private val _isDndMode = MutableStateFlow(false)

    val isDndMode: StateFlow<Boolean> = _isDndMode.asStateFlow()

    // 当前跑团房间
    internal val _currentStory = MutableStateFlow<DndStory?>(null)

    val currentStory: StateFlow<DndStory?> = _currentStory.asStateFlow()

    // 当前玩家角色
    internal val _playerCharacter = MutableStateFlow<DndCharacter?>(null)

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
    internal val _dollCharacterName = MutableStateFlow("")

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

    /**
     * Interface for inventory items
     */
    interface InventoryItem {
        val name: String
        val description: String
        val source: String
    }

    /**
     * Data class for weapon skills
     */
    data class WeaponSkill(
        val id: String,
        val name: String,
        val description: String,
        val duration: Int,
        val source: String
    )

    /**
     * Data class for story goals
     */
    data class StoryGoal(
        val primaryGoal: String,
        val secondaryGoals: List<String> = emptyList(),
        val constraints: List<String> = emptyList()
    )

    /**
     * Data class for story summary
     */
    data class StorySummary(
        val storyName: String,
        val characterName: String,
        val characterClass: String,
        val characterLevel: Int,
        val storyArc: String,
        val keyEvents: List<String>,
        val currentLocation: String,
        val duration: String
    )

    /**
     * 会话状态类：角色创建流程（玩家与玩偶）的全部选择、点数分配与子步骤进度
     */
    class CharacterCreationState(
        var creationMethod: String = "",
        var isForDoll: Boolean = false,
        var selectedRace: String = "",
        var selectedClass: String = "",
        var selectedBackground: String = "",
        var selectedGender: String = "",
        var selectedAge: Int = 0,
        var characterName: String = "",
        var playerGoal: String = "",
        var playerGoalType: String = "",
        var parsedStoryPreference: DndAiService.ParsedPreferenceResult? = null,
        var abilityScores: MutableMap<String, Int> =
            mutableMapOf("strength" to 10, "dexterity" to 10, "constitution" to 10,
                "intelligence" to 10, "wisdom" to 10, "charisma" to 10),
        var availablePoints: Int = 27,
        var selectedStoryType: String = "",
        var storyDescription: String = "",
        var storySeeds: MutableList<StorySeed> = mutableListOf(),
        var selectedSeed: StorySeed? = null,
        // ── Sub-step state ─────────────────────────────────────────────────────
        /** Raw race string, e.g. "Дварф (Холмовой)" */
        var selectedRaceGroup: String = "",
        /** Subrace sub-step result, e.g. "Холмовой" or "" */
        var selectedSubrace: String = "",
        /** Raw class string, e.g. "wizard" */
        var selectedClassId: String = "",
        /** Subclass sub-step result, e.g. "Эвокация" or "" */
        var selectedSubclass: String = "",
        /** Whether the class sub-step was completed (or skipped) */
        var selectedSubclassConfirmed: Boolean = false,
        /** Feat selected in Variant Human sub-step, e.g. "Бдительность" or "" */
        var selectedFeat: String = "",
        /** Whether the Variant Human feat sub-step was completed (or non-Variant-Human) */
        var selectedFeatConfirmed: Boolean = false,
        // ── Multi-level wizard navigation ──────────────────────────────────────
        var currentRaceOptions: MutableList<String> = mutableListOf(),
        var selectedRaceForDetail: String = "",
        var currentClassOptions: MutableList<String> = mutableListOf(),
        var selectedClassForDetail: String = "",
        var currentBackgroundOptions: MutableList<String> = mutableListOf(),
        var selectedBackgroundForDetail: String = "",
        // ── Doll character fields ────────────────────────────────────────
        /** Кто управляет куклой: "ai" или "user" */
        var dollRole: String = "",
        /** Персонаж куклы */
        var dollCharacter: DndCharacter? = null,
        /** Временное сохранение расы куклы перед заполнением всех полей */
        var dollCharacterRace: String = "",
        /** Временное сохранение класса куклы перед заполнением всех полей */
        var dollCharacterClass: String = "",
        /** Временное сохранение имени куклы */
        var dollCharacterName: String = "",
        // ── Doll character ability scores ─────────────────────────────────
        var dollStrength: Int = 10,
        var dollDexterity: Int = 10,
        var dollConstitution: Int = 10,
        var dollIntelligence: Int = 10,
        var dollWisdom: Int = 10,
        var dollCharisma: Int = 10,
        var dollRemainingPoints: Int = 27,
        /** Avatar URL для куклы (UI) */
        var dollAvatarUrl: String? = null,
        /** Avatar URL для игрока (UI) */
        var avatarUrl: String? = null,
        /** Временное сохранение JSON кантрипов и заклинаний куклы */
        var dollSpellcastingJson: String = "",
        /** Временное сохранение JSON экипировки куклы */
        var dollInventoryJson: String = "",
        /** Временное сохранение предыстории куклы */
        var dollSelectedBackground: String = "",
        /** Временное сохранение подкласса/архетипа куклы */
        var dollSelectedSubclass: String = "",
        // ── User saved choices (stash for restoration after doll toggle) ──
        var userSavedRace: String = "",
        var userSavedClass: String = "",
        var userSavedBackground: String = "",
        var userSavedGender: String = "",
        var userSavedAge: Int = 0,
        var userSavedFeat: String = "",
        var userSavedFightingStyle: String = "",
        var userSavedManeuvers: MutableList<String> = mutableListOf(),
        var userSavedName: String = "",
        var userSavedAbilityScores: MutableMap<String, Int> = mutableMapOf(),
        /** true when user has a saved character backup */
        var userHasBackup: Boolean = false,
        // ── Story mode unified state ──────────────────────────────────────────
        var storyGoal: StoryGoal = StoryGoal("", mutableListOf(), mutableListOf()),

        // ── Sub-step state ────────────────────────────────────────────────────────────
        var pendingSubSteps: MutableList<ChoiceRequest> = mutableListOf(),
        var currentSubStepIndex: Int = 0,
        /**
         * Tracks which sub-step types have been completed during the current session.
         * Prevents duplicate sub-steps when user changes/toggles selections.
         */
        var completedSubSteps: MutableSet<String> = mutableSetOf(),
        /** Whether the race, class and background sub-steps have been completed (or skipped). */
        var raceSubStepsCompleted: Boolean = false,
        var classSubStepsCompleted: Boolean = false,
        var backgroundSubStepsCompleted: Boolean = false,

        var selectedCantrips: MutableList<String> = mutableListOf(),
        var selectedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf(),
        var selectedSkills: MutableList<String> = mutableListOf(),
        /** Выбранные инструменты от подшага выбора владения инструментами */
        var selectedTools: MutableList<String> = mutableListOf(),
        /** Выбранные языки от подшага выбора языков */
        var selectedLanguages: MutableList<String> = mutableListOf(),
        var selectedFightingStyle: String = "",
        var completedCantrips: MutableList<String> = mutableListOf(),
        var completedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf(),
        var selectedMetamagics: MutableList<String> = mutableListOf(),
        var selectedManeuvers: MutableList<String> = mutableListOf(),

        // ── User saved choices (stashed when viewing doll, restored when viewing user) ──
        var userSavedCantrips: MutableList<String> = mutableListOf(),
        var userSavedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf(),
        var userSavedSkills: MutableList<String> = mutableListOf(),
        var userSavedLanguages: MutableList<String> = mutableListOf(),
        var userSavedSubclass: String = "",
        var userSavedCompletedCantrips: MutableList<String> = mutableListOf(),
        var userSavedCompletedSpells: MutableMap<Int, MutableList<String>> = mutableMapOf()
    ) {
        // This is recomputed from abilityScores on every read, so increase and decrease never
        // store a balance. It can go negative if availablePoints is lowered below what is already
        // spent.
        val remainingPoints: Int get() {
            val used = calculateUsedPoints()
            return availablePoints - used
        }

        fun calculateUsedPoints(): Int {
            // Point-buy cost per score: 8 costs 0 and each step up costs more, up to 9 at 15.
            // Scores below 8 cost 0, and scores above 15 still cost 9. For example,
            // 15,14,13,12,10,8 costs 9+7+5+4+2+0 = 27. Abilities missing from the map add nothing.
            return abilityScores.values.sumOf { value ->
                val cost: Int = when {
                    value >= 15 -> 9
                    value == 14 -> 7
                    value == 13 -> 5
                    value == 12 -> 4
                    value == 11 -> 3
                    value == 10 -> 2
                    value == 9 -> 1
                    value == 8 -> 0
                    else -> 0
                }
                cost
            }
        }

        fun increaseAbility(ability: String): Boolean {
            val current = abilityScores[ability] ?: 10
            // Scores never rise above 15 through this path.
            if (current >= 15) return false
            val cost = when {
                // These costs match the table differences: 13→14 is 7-5 and 14→15 is 9-7. Every
                // other step is 1.
                current == 13 || current == 14 -> 2
                else -> 1
            }
            return if (remainingPoints >= cost) {
                abilityScores[ability] = current + 1
                true
            } else false
        }

        fun decreaseAbility(ability: String): Boolean {
            val current = abilityScores[ability] ?: 10
            // Lowering needs no refund bookkeeping, because remainingPoints is derived.
            if (current <= 8) return false
            abilityScores[ability] = current - 1
            return true
        }

        fun resetAbilities() {
            abilityScores.clear()
            // All six at 10 already spend 12 points (6 × 2) against availablePoints.
            abilityScores.putAll(mapOf("strength" to 10, "dexterity" to 10, "constitution" to 10,
                "intelligence" to 10, "wisdom" to 10, "charisma" to 10))
        }

        /** 保存用户亲自创建的核心选择数据 */
        fun saveUserCreationData() {
            userSavedRace = selectedRace
            userSavedClass = selectedClass
            userSavedBackground = selectedBackground
            userSavedGender = selectedGender
            userSavedAge = selectedAge
            userSavedFeat = selectedFeat
            userSavedFightingStyle = selectedFightingStyle
            // The code clears and refills the backup instead of assigning the list, so later edits
            // to selectedManeuvers don't change the backup.
            userSavedManeuvers.clear()
            userSavedManeuvers.addAll(selectedManeuvers)
            userSavedName = characterName
            // Ability scores are copied by content for the same reason.
            userSavedAbilityScores.clear()
            userSavedAbilityScores.putAll(abilityScores)
            // This flag marks that the userSaved fields hold a snapshot.
            userHasBackup = true
        }

        /** 保存用户亲自创建的全部数据 */
        fun saveUserCreationDataExtended() {
            // The core fields are saved first, then the spell, skill and language selections.
            saveUserCreationData()
            userSavedCantrips.clear()
            userSavedCantrips.addAll(selectedCantrips)
            userSavedSpells.clear()
            // Each level's list is copied, so the backup shares no inner list with selectedSpells.
            userSavedSpells.putAll(selectedSpells.mapValues { (_, v) -> v.toMutableList() })
            userSavedSkills.clear()
            userSavedSkills.addAll(selectedSkills)
            userSavedLanguages.clear()
            userSavedLanguages.addAll(selectedLanguages)
            userSavedSubclass = selectedSubclass
            userSavedCompletedCantrips.clear()
            userSavedCompletedCantrips.addAll(completedCantrips)
            userSavedCompletedSpells.clear()
            userSavedCompletedSpells.putAll(completedSpells.mapValues { (_, v) -> v.toMutableList() })
        }

        /** 陪玩角色设计完成后，恢复用户亲自创建时的选择（设计陪玩角色时会被清空并覆盖） */
        fun restoreUserCreationDataExtended() {
            selectedRace = userSavedRace
            selectedClass = userSavedClass
            selectedBackground = userSavedBackground
            selectedSubclass = userSavedSubclass
            selectedCantrips.clear()
            selectedCantrips.addAll(userSavedCantrips)
            completedCantrips.clear()
            completedCantrips.addAll(userSavedCompletedCantrips)
            selectedSpells.clear()
            selectedSpells.putAll(userSavedSpells.mapValues { (_, v) -> v.toMutableList() })
            completedSpells.clear()
            completedSpells.putAll(userSavedCompletedSpells.mapValues { (_, v) -> v.toMutableList() })
            selectedSkills.clear()
            selectedSkills.addAll(userSavedSkills)
            selectedLanguages.clear()
            selectedLanguages.addAll(userSavedLanguages)
        }

        /** 检查某个子步骤类型是否已完成 */
        fun isCompleted(stepType: String): Boolean = completedSubSteps.contains(stepType)

        /** 检查是否有某技能熟练 */
        fun hasSkillProficiency(skill: String): Boolean = skill in selectedSkills

        /** 检查是否有某专长 */
        fun hasFeat(featId: String): Boolean = selectedFeat == featId

        /** 获取已选戏法 */
        fun listSelectedCantrips(): List<String> = selectedCantrips.toList()

        /** 获取某环已选法术 */
        fun getSelectedSpells(level: Int): List<String> = selectedSpells[level]?.toList() ?: emptyList()

        /** 检查是否有某战斗风格 */
        fun hasFightingStyle(style: String): Boolean = selectedFightingStyle == style

        // Unknown attribute names read as 10.
        fun getDollAttributeValue(attribute: String): Int = when (attribute) {
            "strength" -> dollStrength; "dexterity" -> dollDexterity
            "constitution" -> dollConstitution; "intelligence" -> dollIntelligence
            "wisdom" -> dollWisdom; "charisma" -> dollCharisma
            else -> 10
        }

        // Unknown attribute names are ignored.
        fun setDollAttributeValue(attribute: String, value: Int) {
            when (attribute) {
                "strength" -> dollStrength = value; "dexterity" -> dollDexterity = value
                "constitution" -> dollConstitution = value; "intelligence" -> dollIntelligence = value
                "wisdom" -> dollWisdom = value; "charisma" -> dollCharisma = value
            }
        }

        fun increaseDollAttribute(attribute: String): Boolean {
            val current = getDollAttributeValue(attribute)
            // Unlike the user's scores, the doll's balance is a stored counter, so cost and refund
            // must mirror each other. Only 8..15 can be raised, and raising 14 or 15 costs 2, so a
            // 15 can reach 16.
            val cost = when { current in 8..13 -> 1; current in 14..15 -> 2; else -> return false }
            if (dollRemainingPoints >= cost) { setDollAttributeValue(attribute, current + 1); dollRemainingPoints -= cost; return true }
            return false
        }

        fun decreaseDollAttribute(attribute: String): Boolean {
            val current = getDollAttributeValue(attribute)
            // Values of 8 or less are never lowered.
            if (current <= 8) return false
            val newVal = current - 1
            // The refund equals the cost of raising newVal, which undoes the matching increase
            // exactly. For example, 16→15 refunds 2 and 14→13 refunds 1. A drop that would land
            // above 15 is refused.
            val refund = when { newVal in 8..13 -> 1; newVal in 14..15 -> 2; else -> return false }
            setDollAttributeValue(attribute, newVal); dollRemainingPoints += refund; return true
        }

        fun resetDollAttributes() {
            dollStrength = 10; dollDexterity = 10; dollConstitution = 10
            dollIntelligence = 10; dollWisdom = 10; dollCharisma = 10
            // All six at 10 with 27 points to spend is the starting template. The balance is reset
            // here directly, not derived from the scores.
            dollRemainingPoints = 27
            // Reset carried-over doll fields
            dollSpellcastingJson = ""
            dollInventoryJson = ""
            dollSelectedBackground = ""
            dollSelectedSubclass = ""
        }

        /** 检查属性变化后专长是否仍然有效 */
        fun isFeatActiveForCurrentAttributes(feat: Feat): Boolean {
            val prereq = feat.prerequisites
            // The literal 无 or a blank prerequisite means the feat has no requirement.
            if (prereq == "无" || prereq.isBlank()) return true
            // A missing score is read as 10, the same default increaseAbility uses.
            val strengthValue = abilityScores["strength"] ?: 10
            val dexterityValue = abilityScores["dexterity"] ?: 10
            val constitutionValue = abilityScores["constitution"] ?: 10
            val intelligenceValue = abilityScores["intelligence"] ?: 10
            val wisdomValue = abilityScores["wisdom"] ?: 10
            val charismaValue = abilityScores["charisma"] ?: 10
            return when {
                // Only the first ability named in the prerequisite text is checked, in the order
                // strength, dexterity, constitution, intelligence, wisdom, charisma. A later
                // ability in the same text is ignored, and text naming none counts as met. For
                // example, "力量 13" with strength 12 returns false.
                Regex("力量\\s*(\\d+)").find(prereq) != null -> strengthValue >= Regex("力量\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("敏捷\\s*(\\d+)").find(prereq) != null -> dexterityValue >= Regex("敏捷\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("体质\\s*(\\d+)").find(prereq) != null -> constitutionValue >= Regex("体质\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("智力\\s*(\\d+)").find(prereq) != null -> intelligenceValue >= Regex("智力\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("感知\\s*(\\d+)").find(prereq) != null -> wisdomValue >= Regex("感知\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                Regex("魅力\\s*(\\d+)").find(prereq) != null -> charismaValue >= Regex("魅力\\s*(\\d+)").find(prereq)!!.groupValues[1].toInt()
                else -> true
            }
        }
    }

    suspend fun handleUserInput(
        content: String,
        dollId: String
    ): List<Message> {
        // 设置当前操作时间戳
        currentActionTimestamp = System.currentTimeMillis()

        val messages = mutableListOf<Message>()

        // Exit intent is checked before anything else, so it wins even in the middle of character
        // creation.
        if (detectExitIntent(content)) {
            return handleExitRequest(content, dollId)
        }

        // 检查是否是轻量级短休/长休请求
        val restRegex = Regex("""我休息了(\d+)[个]?小时""")
        // The pattern can match anywhere in the text; "个" is optional, so "我休息了3小时" also counts.
        val restMatch = restRegex.find(content)

        restMatch?.let { match ->
            val restHours = match.groupValues[1].toIntOrNull() ?: 0

            // A value of 0, or digits too large for an Int (toIntOrNull gives null, then 0),
            // matches neither branch and falls through to normal handling.
            when {
                restHours >= 8 -> {
                    // 8+ 小时 = 长休息
                    val restResult = performLongRest()

                    // 系统消息
                    messages.add(
                        createNarrationMessage(
                            dollId = dollId,
                            content = restResult,
                            subtype = MessageSubtype.SYSTEM_INFO
                        )
                    )

                    // 触发叙事回应
                    val narrateKeywords = "我休息了8个小时"
                    // The narrative is driven by this fixed phrase, not the user's text, so a
                    // 12-hour rest is narrated as 8 hours.
                    val narrateResult = processNarrativeInput(narrateKeywords, dollId)
                    messages.addAll(narrateResult)

                    return messages
                }
                restHours > 0 -> {
                    // 1-7 小时 = 短休息
                    val restResult = performShortRest()

                    // 系统消息
                    messages.add(
                        createNarrationMessage(
                            dollId = dollId,
                            content = restResult,
                            subtype = MessageSubtype.SYSTEM_INFO
                        )
                    )

                    // 触发叙事回应
                    val narrateKeywords = "我休息了1个小时"
                    // Any rest of 1 to 7 hours is narrated as 1 hour.
                    val narrateResult = processNarrativeInput(narrateKeywords, dollId)
                    messages.addAll(narrateResult)

                    return messages
                }
            }
        }

        // 角色创建流程
        if (_creationStep.value != null) {
            messages.addAll(handleCharacterCreation(content, dollId))
            return messages
        }

        // 保存游戏命令
        if (content.contains("保存游戏") || content.contains("存档")) {
            val saveResult = quickSave()
            val resultMessage = when {
                saveResult.isSuccess -> "💾 游戏已保存"
                else -> "❌ 保存失败：${saveResult.exceptionOrNull()?.message}"
            }
            messages.add(createNarrationMessage(dollId, resultMessage, MessageSubtype.SYSTEM_INFO))
            return messages
        }

        // 信息查询（只对提问；含同样字眼的行动走下面的叙事流程）
        if (isInfoQuery(content) && IntentDetector.detect(content) == IntentDetector.Intent.QUESTION) {
            val responseMsg = handleInfoQuery(content, dollId)
            messages.add(responseMsg)
            return messages
        }

        // 目标系统: 用户行为 → 匹配目标进度
        goalSystem.updateProgressFromAction(content)

        // 目标系统: 进度更新通知
        goalSystem.progressEvents.value?.let { progressEvent ->
            messages.add(createNarrationMessage(
                dollId = dollId,
                content = progressEvent.message,
                subtype = MessageSubtype.QUEST_UPDATE
            ))
        }

        // 目标系统: 目标完成通知
        goalSystem.completionEvents.value?.let { completionEvent ->
            messages.add(createNarrationMessage(
                dollId = dollId,
                content = completionEvent.completionMessage,
                subtype = MessageSubtype.QUEST_UPDATE
            ))
        }

        // 故事模式 — 叙事流程
        val narrativeMessages = processNarrativeInput(content, dollId)
        messages.addAll(narrativeMessages)
        return messages
    }

    // ==================== 启动 D&D 模式 ====================

    private suspend fun startDndMode(dollId: String): List<Message> {
        // 设置当前 doll ID
        currentDollId = dollId
        _activeDollId.value = dollId

        _isDndMode.value = true
        // Setting a step here routes the user's next reply into character creation.
        _creationStep.value = CharacterCreationStep.CONFIRM_INTENT

        return listOf(
            createDollDialogueWithActions(
                dollId, "听起来你想开始一段冒险旅程？想要进入故事模式吗？",
                listOf(
                    MessageAction("confirm_dnd", "✨ 是的，进入故事", MessageActionType.SELECT_OPTION),
                    MessageAction("cancel_dnd", "❌ 不用，退出故事", MessageActionType.SELECT_OPTION)
                )
            )
        )
    }

    // ==================== 时间戳格式化 ====================

    private fun formatTimestamp(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp

        return when {
            // 3600000 ms is 1 hour, 86400000 is 1 day, and 604800000 is 7 days. Integer division
            // floors, so 5400000 ms shows "1小时前". A future timestamp gives a negative diff and
            // shows "刚刚".
            diff < 3600000 -> "刚刚"
            diff < 86400000 -> "${diff / 3600000}小时前"
            diff < 604800000 -> "${diff / 86400000}天前"
            else -> {
                // Older entries show only month and day, with no year, using the default locale
                // and time zone.
                val sdf = java.text.SimpleDateFormat("MM-dd", java.util.Locale.getDefault())
                sdf.format(java.util.Date(timestamp))
            }
        }
    }

    // ==================== 故事种子选择 ====================

    private suspend fun askStorySeedSelection(dollId: String): List<Message> {
        _creationStep.value = CharacterCreationStep.SELECT_STORY
        return emptyList()
    }

    private fun generateDndStorySeeds(): List<StorySeed> {
        return emptyList()
    }

    private suspend fun askStoryPreference(dollId: String): List<Message> {
        return emptyList()
    }

    // ==================== 启动角色创建对话 ====================

    private suspend fun startCharacterCreation(dollId: String): List<Message> {
        // 初始化创建状态
        creationState.isForDoll = false
        // This clears options left from an earlier creation so they don't carry into this one.
        creationState.currentRaceOptions.clear()
        creationState.selectedRaceForDetail = ""
        creationState.currentClassOptions.clear()
        creationState.selectedClassForDetail = ""
        creationState.currentBackgroundOptions.clear()
        creationState.selectedBackgroundForDetail = ""

        _creationStep.value = CharacterCreationStep.SELECT_RACE

        return emptyList()
    }

    /**
     * 处理角色创建期间的用户回复
     */
    private suspend fun handleCharacterCreation(
        userMessage: String,
        dollId: String
    ): List<Message> {
        val messages = mutableListOf<Message>()
        // With no creation step active, no input is handled and nothing is returned.
        val currentStep = _creationStep.value ?: return emptyList()

        // 特殊处理：确认退出创建
        if (userMessage == "confirm_exit_creation") {
            exitDndMode()
            val exitMessage = createNarrationMessage(
                dollId,
                """
                📖 故事创建已中止

                随时可以再次开启新的故事！
            """.trimIndent(),
                MessageSubtype.SYSTEM_INFO
            )
            messages.add(exitMessage)
            return messages
        }

        // 根据当前步骤处理用户回复
        when (currentStep) {
            CharacterCreationStep.CONFIRM_INTENT -> {
                // 检查是否是选择继续存档
                if (userMessage.startsWith("load_save_")) {
                    // A load request is handled and returns here, before the confirm and cancel
                    // keyword checks run.
                    val saveId = userMessage.removePrefix("load_save_")
                    val loaded = loadExistingStory(saveId, dollId)
                    if (loaded) {
                        val continueMessage = createNarrationMessage(
                            dollId,
                            buildString {
                                appendLine("📖 欢迎回来！")
                                appendLine()
                                appendLine("你继续了「${_currentStory.value?.title}」的冒险")
                                appendLine("当前目标：${_currentStory.value?.playerGoal ?: "探索世界"}")
                                appendLine()
                                appendLine("✨ 冒险继续！")
                            },
                            MessageSubtype.SCENE_DESCRIPTION
                        )
                        messages.add(continueMessage)
                    } else {
                        val errorMessage = createNarrationMessage(
                            dollId,
                            "加载存档失败，请重试或开始新故事。",
                            MessageSubtype.SYSTEM_INFO
                        )
                        messages.add(errorMessage)
                    }
                    return messages
                }

                // Matching uses contains(), so any message holding one of these words counts as
                // confirmation. Because this branch is tested before the cancel branch, a message
                // with words from both lists takes this branch.
                if (userMessage == "confirm_dnd" || userMessage == "new_story" ||
                    userMessage.contains("开始") || userMessage.contains("是的") ||
                    userMessage.contains("确认") || userMessage.contains("确定") ||
                    userMessage.contains("好") || userMessage.contains("开始故事") ||
                    userMessage.contains("开始冒险")) {

                    // 检查是否有存档（包括 DND 模式存档和普通存档）
                    val activeStories = storyRepository.getStoriesByDollId(dollId).first()
                        .filter { it.isActive }
                    val saveSlots = saveLoadService.getAllSaveSlots().filter { it.dollId == dollId }

                    // Only the step changes in this branch. No message is added, so the returned
                    // list is empty.
                    if (activeStories.isNotEmpty() || saveSlots.isNotEmpty()) {
                        // 有存档，进入存档选择界面
                        _creationStep.value = CharacterCreationStep.SELECT_SAVE_SLOT
                    } else {
                        // 无存档，直接开始故事创建
                        messages.addAll(askStorySeedSelection(dollId))
                    }
                } else if (userMessage == "cancel_dnd" || userMessage.contains("取消") ||
                           userMessage.contains("不") || userMessage.contains("不用") ||
                           userMessage.contains("暂时")) {
                    // If the message matches neither list, nothing changes and the step stays at
                    // CONFIRM_INTENT.
                    _isDndMode.value = false
                    _creationStep.value = null
                    _activeDollId.value = null
                    // Positioning is released only if a doll was recorded. The id is cleared so a
                    // later exit does not release it again.
                    if (currentDollId.isNotEmpty()) {
                        positioningService.exitDndMode(currentDollId)
                        currentDollId = ""
                    }
                    val exitMessage = createNarrationMessage(
                        dollId,
                        "好的，如果你想开始故事，随时告诉我！",
                        MessageSubtype.SYSTEM_INFO
                    )
                    messages.add(exitMessage)
                }
            }

            CharacterCreationStep.SELECT_SAVE_SLOT -> {
                // 存档选择界面
                when {
                    userMessage == "new_story" -> {
                        // 创建新故事，进入故事种子选择
                        messages.addAll(askStorySeedSelection(dollId))
                    }
                    userMessage == "quick_start" -> {
                        // 快速开始
                        messages.addAll(quickStart(dollId))
                    }
                    userMessage.startsWith("load_save_") -> {
                        // 存档读取暂不在此步骤处理
                    }
                }
            }

            CharacterCreationStep.SELECT_STORY -> {
                // 故事选择步骤
                when {
                    // 返回上一步
                    userMessage == "back_to_save_slot" || userMessage == "上一步" -> {
                        _creationStep.value = CharacterCreationStep.SELECT_SAVE_SLOT
                    }
                    // 刷新种子
                    userMessage == "refresh_seeds" || userMessage == "换一换" -> {
                        // Refreshing replaces the seed list with three new random seeds.
                        creationState.storySeeds.clear()
                        creationState.storySeeds.addAll(StorySeedData.getRandomSeeds(3))
                    }
                    // 选择种子
                    userMessage.startsWith("select_seed_") -> {
                        // 确保种子列表被填充
                        if (creationState.storySeeds.isEmpty()) {
                            askStorySeedSelection(dollId)
                        }
                        val seedId = userMessage.removePrefix("select_seed_")
                        // An unknown seed id leaves the step and state unchanged and returns no
                        // message.
                        val seed = creationState.storySeeds.find { it.id == seedId }
                        if (seed != null) {
                            creationState.selectedSeed = seed
                            creationState.selectedStoryType = seed.title
                            creationState.storyDescription = seed.description
                            // 进入角色创建
                            startCharacterCreation(dollId)
                        }
                    }
                }
            }

            CharacterCreationStep.INITIAL_CHOICE -> {
                // 初始选择：随机或手动
                if (userMessage.contains("随机") || userMessage.contains("random")) {
                    creationState.creationMethod = "random"
                    // 生成随机角色
                    val randomCharacter = generateRandomCharacter()
                    // These defaults apply when no random character is produced. The name then
                    // stays empty, while the goal message falls back to 冒险者.
                    creationState.selectedRace = randomCharacter?.race ?: "人类"
                    creationState.selectedClass = randomCharacter?.characterClass ?: "战士"
                    creationState.selectedBackground = randomCharacter?.background ?: "士兵"
                    creationState.characterName = randomCharacter?.name ?: ""

                    // 跳过到目标设定
                    _creationStep.value = CharacterCreationStep.GOAL_SETTING
                    val goalMessage = createGoalSettingMessage(
                        dollId,
                        randomCharacter?.name ?: "冒险者"
                    )
                    messages.add(goalMessage)
                } else {
                    creationState.creationMethod = "manual"
                    _creationStep.value = CharacterCreationStep.SELECT_RACE
                    val raceMessage = createRaceSelectionMessage(dollId)
                    messages.add(raceMessage)
                }
            }

            CharacterCreationStep.SELECT_RACE -> {
                // 处理种族组选择（从按钮点击的actionData）
                when {
                    // 种族组选择
                    userMessage.startsWith("select_race_group:") -> {
                        val raceGroupId = userMessage.removePrefix("select_race_group:")
                        val raceGroup = RaceGroupData.getRaceGroupById(raceGroupId)
                        if (raceGroup != null) {
                            creationState.selectedRaceGroup = raceGroupId
                            // 检查是否需要选择亚种
                            if (!raceGroup.isSingleRace && raceGroup.subraces.size != 1) {
                                // 多亚种，转入亚种选择
                                _creationStep.value = CharacterCreationStep.SELECT_SUBRACE
                            } else {
                                // 单种族，自动跳过亚种选择
                                creationState.selectedRace = raceGroup.subraces.first().name
                                // 直接跳转到职业选择（跳过亚种步骤）
                                checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                            }
                        }
                    }
                    // 随机种族
                    userMessage == "random_race" -> {
                        // random() needs a non-empty list. This applies to raceGroups and to each
                        // group's subraces.
                        val randomGroup = RaceGroupData.raceGroups.random()
                        creationState.selectedRaceGroup = randomGroup.id
                        val randomRace = randomGroup.subraces.random()
                        creationState.selectedRace = randomRace.name
                        // This path and the free-text path clear the race detail state. The race
                        // group button path does not.
                        creationState.selectedRaceForDetail = ""  // 流水线：清空详情状态
                        // 直接跳转到职业选择
                        checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                    }
                    // 快速创建
                    userMessage == "quick_create" -> {
                        val randomGroup = RaceGroupData.raceGroups.random()
                        creationState.selectedRaceGroup = randomGroup.id
                        val randomRace = randomGroup.subraces.random()
                        creationState.selectedRace = randomRace.name

                        val randomClass = ClassData.allClasses.random()
                        creationState.selectedClass = randomClass.name

                        val randomBackground = BackgroundData.allBackgrounds.random()
                        creationState.selectedBackground = randomBackground.name

                        val randomGender = listOf("男", "女").random()
                        creationState.selectedGender = randomGender
                        val randomName = generateRandomName(randomRace.name, randomGender)

                        // 应用属性
                        autoAllocateAbilityScores()

                        // 根据流程决定跳转目标
                        if (creationState.isForDoll) {
                            creationState.dollCharacterRace = randomRace.name
                            creationState.dollCharacterClass = randomClass.name
                            creationState.dollCharacterName = randomName
                            _dollCharacterName.value = randomName
                            // 初始化陪玩角色属性（流水线需要）
                            creationState.dollStrength = creationState.abilityScores["strength"] ?: 10
                            creationState.dollDexterity = creationState.abilityScores["dexterity"] ?: 10
                            creationState.dollConstitution = creationState.abilityScores["constitution"] ?: 10
                            creationState.dollIntelligence = creationState.abilityScores["intelligence"] ?: 10
                            creationState.dollWisdom = creationState.abilityScores["wisdom"] ?: 10
                            creationState.dollCharisma = creationState.abilityScores["charisma"] ?: 10
                            creationState.dollRemainingPoints = creationState.remainingPoints
                            // 增加预览版本号，触发 Recomposition 刷新 UI
                            _dollPreviewVersion.value += 1
                            _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                        } else {
                            creationState.characterName = randomName
                            _creationStep.value = CharacterCreationStep.CHARACTER_PREVIEW
                        }
                    }
                    // 解析自由输入
                    else -> {
                        val parsedRace = parseRaceSelection(userMessage)
                        if (parsedRace.isNotBlank()) {
                            creationState.selectedRace = parsedRace
                            creationState.selectedRaceForDetail = ""  // 流水线：清空详情状态
                            // 直接跳转到职业选择
                            checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_SUBRACE -> {
                // 处理亚种选择
                when {
                    // 亚种选择（从按钮）
                    userMessage.startsWith("select_subrace:") -> {
                        val subraceId = userMessage.removePrefix("select_subrace:")
                        val raceGroup = RaceGroupData.getRaceGroupById(creationState.selectedRaceGroup)
                        val subrace = raceGroup?.subraces?.find { it.id == subraceId }
                        if (subrace != null) {
                            creationState.selectedSubrace = subraceId
                            // 不立即跳转，等待玩家点击"下一步"
                        }
                    }
                    // 确认亚种选择
                    userMessage == "confirm_subrace" -> {
                        val raceGroup = RaceGroupData.getRaceGroupById(creationState.selectedRaceGroup)
                        val subrace = raceGroup?.subraces?.find { it.id == creationState.selectedSubrace }
                        if (subrace != null) {
                            creationState.selectedRace = subrace.name
                            // 跳转到职业选择
                            checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                        }
                    }
                    // 随机亚种
                    userMessage == "skip_subrace" -> {
                        val raceGroup = RaceGroupData.getRaceGroupById(creationState.selectedRaceGroup)
                        // 如果用户已选亚种则用已选的，否则随机
                        if (creationState.selectedSubrace.isNotBlank()) {
                            val subrace = raceGroup?.subraces?.find { it.id == creationState.selectedSubrace }
                            if (subrace != null) {
                                creationState.selectedRace = subrace.name
                            }
                        } else {
                            val randomSubrace = raceGroup?.subraces?.random()
                            if (randomSubrace != null) {
                                creationState.selectedSubrace = randomSubrace.id
                                creationState.selectedRace = randomSubrace.name
                            }
                        }
                        checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                    }
                    // 上一步按钮（从流水线按钮）
                    userMessage == "prev_step" -> {
                        _creationStep.value = CharacterCreationStep.SELECT_RACE
                    }
                    // 尝试解析文本输入
                    else -> {
                        val parsedRace = parseRaceSelection(userMessage)
                        if (parsedRace.isNotBlank()) {
                            creationState.selectedRace = parsedRace
                            // A race parsed from text may not belong to the stored race group, so
                            // the old subrace id is dropped.
                            creationState.selectedSubrace = ""
                            checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_CLASS -> {
                // 处理职业选择（流水线：确认选择 -> 背景）
                when {
                    // 确认选择职业（从按钮）
                    userMessage.startsWith("confirm_class_") -> {
                        val classId = userMessage.removePrefix("confirm_class_")
                        val selectedClass = ClassData.allClasses.find { it.id == classId }
                        if (selectedClass != null) {
                            creationState.selectedClass = selectedClass.name
                            creationState.selectedClassId = classId
                            creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                            // 检查是否需要选择子职业
                            if (selectedClass.subclasses.isNotEmpty()) {
                                _creationStep.value = CharacterCreationStep.SELECT_SUBCLASS
                            } else {
                                // 跳转到背景选择
                                checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                            }
                        }
                    }
                    // 刷新职业选项
                    userMessage == "refresh_classes" -> {
                        creationState.currentClassOptions.clear()
                        creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                    }
                    // 随机职业
                    userMessage == "random_class" -> {
                        val randomClass = ClassData.allClasses.random()
                        creationState.selectedClass = randomClass.name
                        creationState.selectedClassId = randomClass.id
                        creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                        if (randomClass.subclasses.isNotEmpty()) {
                            // 跳转到子职业选择
                            _creationStep.value = CharacterCreationStep.SELECT_SUBCLASS
                        } else {
                            // 跳过子职业选择，直接跳转到背景选择
                            checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                        }
                    }
                    // 上一步按钮（从流水线按钮）
                    userMessage == "prev_step" -> {
                        creationState.currentClassOptions.clear()
                        creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                        // 回到种族选择
                        _creationStep.value = CharacterCreationStep.SELECT_RACE
                    }
                    // 尝试解析文本输入
                    else -> {
                        val parsedClassName = parseClassSelection(userMessage)
                        if (parsedClassName.isNotBlank()) {
                            // 按名称匹配职业
                            val selectedClass = ClassData.allClasses.find { it.name == parsedClassName }
                            // If the parsed name matches no class by name, selectedClassId becomes
                            // empty. The subclass step is then skipped.
                            creationState.selectedClass = parsedClassName
                            creationState.selectedClassId = selectedClass?.id ?: ""
                            creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                            if (selectedClass != null && selectedClass.subclasses.isNotEmpty()) {
                                // 跳转到子职业选择
                                _creationStep.value = CharacterCreationStep.SELECT_SUBCLASS
                            } else {
                                // 跳过子职业选择，直接跳转到背景选择
                                checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                            }
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_SUBCLASS -> {
                // 处理子职业选择
                when {
                    // 子职业选择（从按钮）
                    userMessage.startsWith("select_subclass:") -> {
                        val subclassId = userMessage.removePrefix("select_subclass:")
                        // The id is stored as given and not checked against the class's
                        // subclasses.
                        creationState.selectedSubclass = subclassId
                        // 不立即跳转，等待玩家点击"确认"
                    }
                    // 确认子职业选择
                    userMessage == "confirm_subclass" -> {
                        // This advances whether or not a subclass was picked. selectedSubclass may
                        // still be blank.
                        creationState.selectedSubclassConfirmed = true
                        // 跳转到背景选择
                        checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                    }
                    // 随机子职业
                    userMessage == "skip_subclass" -> {
                        val classDef = ClassData.allClasses.find { it.id == creationState.selectedClassId }
                        // 如果用户已选子职业则用已选的，否则随机
                        if (creationState.selectedSubclass.isBlank() && classDef != null && classDef.subclasses.isNotEmpty()) {
                            val randomSubclass = classDef.subclasses.random()
                            creationState.selectedSubclass = randomSubclass.id
                        }
                        creationState.selectedSubclassConfirmed = true
                        checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                    }
                    // 上一步按钮（从流水线按钮）
                    userMessage == "prev_step" -> {
                        _creationStep.value = CharacterCreationStep.SELECT_CLASS
                    }
                    // 尝试解析文本输入
                    else -> {
                        val classDef = ClassData.allClasses.find { it.id == creationState.selectedClassId }
                        if (classDef != null) {
                            val subclass = classDef.subclasses.find {
                                // The match works in either direction, and the first subclass in
                                // list order wins. An empty message matches the first subclass,
                                // since every string contains the empty string.
                                it.name.contains(userMessage) || userMessage.contains(it.name)
                            }
                            if (subclass != null) {
                                creationState.selectedSubclass = subclass.id
                                creationState.selectedSubclassConfirmed = true
                                checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                            }
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_BACKGROUND -> {
                // 处理背景选择
                when {
                    // 查看背景详情（选中状态）
                    userMessage.startsWith("view_bg_") -> {
                        val backgroundId = userMessage.removePrefix("view_bg_")
                        creationState.selectedBackgroundForDetail = backgroundId
                        // 不跳转步骤，保持在 SELECT_BACKGROUND
                    }
                    // 确认选择背景（从按钮）
                    userMessage.startsWith("confirm_bg_") -> {
                        val backgroundId = userMessage.removePrefix("confirm_bg_")
                        val selectedBg = BackgroundData.allBackgrounds.find { it.id == backgroundId }
                        if (selectedBg != null) {
                            creationState.selectedBackground = selectedBg.name
                            creationState.selectedBackgroundForDetail = ""  // 流水线：清空详情状态
                            // 跳转到专长选择
                            checkAndAdvance(CharacterCreationStep.SELECT_FEAT)
                        }
                    }
                    // 刷新背景选项
                    userMessage == "refresh_bgs" -> {
                        creationState.currentBackgroundOptions.clear()
                        creationState.selectedBackgroundForDetail = ""  // 流水线：清空详情状态
                    }
                    // 随机背景
                    userMessage == "random_bg" -> {
                        val randomBg = BackgroundData.allBackgrounds.random()
                        creationState.selectedBackground = randomBg.name
                        creationState.selectedBackgroundForDetail = ""  // 流水线：清空详情状态
                        // 跳转到专长选择
                        checkAndAdvance(CharacterCreationStep.SELECT_FEAT)
                    }
                    // 上一步按钮（从流水线按钮）
                    userMessage == "prev_step" -> {
                        // 清空背景详情
                        creationState.currentBackgroundOptions.clear()
                        creationState.selectedBackgroundForDetail = ""
                        // 根据是否需要子职业选择决定返回哪个步骤
                        val currentClass = ClassData.allClasses.find { it.id == creationState.selectedClassId }
                        // Back goes to SELECT_SUBCLASS only while a subclass is still unconfirmed.
                        // Once it is confirmed, the flag is cleared and the player lands on
                        // SELECT_CLASS.
                        if (currentClass != null && currentClass.subclasses.isNotEmpty() && !creationState.selectedSubclassConfirmed) {
                            // 当前职业需要子职业选择且未确认，返回子职业选择
                            _creationStep.value = CharacterCreationStep.SELECT_SUBCLASS
                        } else {
                            // 职业无需子职业或已确认，返回职业选择
                            creationState.selectedSubclassConfirmed = false
                            _creationStep.value = CharacterCreationStep.SELECT_CLASS
                        }
                    }
                    // 下一步按钮（从流水线按钮）- 合并确认+跳转
                    userMessage == "next_step" -> {
                        // next_step does nothing until a background has been highlighted with
                        // view_bg_, or when the highlighted id matches no background.
                        if (creationState.selectedBackgroundForDetail.isNotEmpty()) {
                            val bg = BackgroundData.allBackgrounds.find {
                                it.id == creationState.selectedBackgroundForDetail
                            }
                            if (bg != null) {
                                creationState.selectedBackground = bg.name
                                creationState.selectedBackgroundForDetail = ""
                                checkAndAdvance(CharacterCreationStep.SELECT_FEAT)
                            }
                        }
                    }
                    // 尝试解析文本输入
                    else -> {
                        val parsedBackground = parseBackgroundSelection(userMessage)
                        if (parsedBackground.isNotBlank()) {
                            creationState.selectedBackground = parsedBackground
                            creationState.selectedBackgroundForDetail = ""
                            // 跳转到专长选择
                            checkAndAdvance(CharacterCreationStep.SELECT_FEAT)
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_FEAT -> {
                // 处理起始专长选择
                when {
                    // 选中专长（状态切换，不跳转步骤）
                    userMessage.startsWith("select_feat:") -> {
                        val featId = userMessage.removePrefix("select_feat:")
                        creationState.selectedFeat = featId
                        // 不跳转步骤，等待玩家点击"确认"
                    }
                    // 确认起始专长
                    userMessage == "confirm_feat" -> {
                        creationState.selectedFeatConfirmed = true
                        // 检测子步骤
                        if (tryTriggerSubSteps(creationState)) {
                            // 子步骤已在 tryTriggerSubSteps 中处理消息发送和状态管理
                            // 这里不跳转步骤，等待子步骤完成
                            return emptyList()
                        }
                        // 无子步骤，跳转到 ENTER_NAME
                        checkAndAdvance(CharacterCreationStep.ENTER_NAME)
                    }
                    // 跳过专长
                    userMessage == "skip_feat" -> {
                        creationState.selectedFeatConfirmed = true
                        if (tryTriggerSubSteps(creationState)) {
                            return emptyList()
                        }
                        checkAndAdvance(CharacterCreationStep.ENTER_NAME)
                    }
                    // 上一步按钮
                    userMessage == "prev_step" -> {
                        // 清除子步骤状态，回到背景选择
                        resetSubStepState(creationState)
                        _creationStep.value = CharacterCreationStep.SELECT_BACKGROUND
                    }
                    // 尝试解析文本输入
                    else -> {
                        val parsedFeat = parseFeatSelection(userMessage)
                        if (parsedFeat.isNotBlank()) {
                            creationState.selectedFeat = parsedFeat
                            // Unlike confirm_feat and skip_feat, free-text feat selection goes
                            // straight to ENTER_NAME without calling tryTriggerSubSteps.
                            creationState.selectedFeatConfirmed = true
                            checkAndAdvance(CharacterCreationStep.ENTER_NAME)
                        }
                    }
                }
            }

            CharacterCreationStep.ENTER_NAME -> {
                // A generated name is sent back as a "generated_name:<name>" message and the step
                // stays at ENTER_NAME. The name is only stored once it comes back through name:.
                if (userMessage.startsWith("random_name:")) {
                    // 生成随机名字
                    val gender = userMessage.removePrefix("random_name:")
                    creationState.selectedGender = gender
                    val randomName = generateRandomName(creationState.selectedRace, gender)
                    messages.add(createNarrationMessage(
                        dollId,
                        "generated_name:$randomName",
                        MessageSubtype.SYSTEM_INFO
                    ))
                } else if (userMessage.startsWith("name:")) {
                    // 用户输入名字，格式为 name:名字|gender:性别|age:年龄
                    val parts = userMessage.removePrefix("name:").trim().split("|")
                    // Anything after a '|' inside the name is read as the next field, so a name
                    // cannot contain '|'.
                    val characterName = parts[0].trim()
                    val gender = parts.getOrNull(1)?.removePrefix("gender:")?.trim() ?: "unknown"
                    val age = parts.getOrNull(2)?.removePrefix("age:")?.trim()?.toIntOrNull() ?: 0

                    if (characterName.isNotBlank()) {
                        creationState.selectedGender = gender
                        creationState.selectedAge = age

                        // 应用自动属性分配
                        autoAllocateAbilityScores()

                        // 根据流程决定跳转目标
                        if (creationState.isForDoll) {
                            creationState.dollCharacterRace = creationState.selectedRace
                            creationState.dollCharacterClass = creationState.selectedClass
                            creationState.dollCharacterName = characterName
                            _dollCharacterName.value = characterName
                            // 初始化陪玩角色属性（流水线需要）
                            creationState.dollStrength = creationState.abilityScores["strength"] ?: 10
                            creationState.dollDexterity = creationState.abilityScores["dexterity"] ?: 10
                            creationState.dollConstitution = creationState.abilityScores["constitution"] ?: 10
                            creationState.dollIntelligence = creationState.abilityScores["intelligence"] ?: 10
                            creationState.dollWisdom = creationState.abilityScores["wisdom"] ?: 10
                            creationState.dollCharisma = creationState.abilityScores["charisma"] ?: 10
                            creationState.dollRemainingPoints = creationState.remainingPoints
                            _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                        } else {
                            creationState.characterName = characterName
                            _creationStep.value = CharacterCreationStep.CHARACTER_PREVIEW
                        }
                    }
                } else if (userMessage == "prev_step") {
                    // 清除所有子步骤状态，然后回到背景选择
                    resetSubStepState(creationState)
                    _creationStep.value = CharacterCreationStep.SELECT_BACKGROUND
                } else {
                    // 尝试直接解析为名字
                    val characterName = userMessage.trim()
                    // On this path gender and age are not set, and the ability scores are not
                    // copied into the partner's stat fields. That differs from the name: path
                    // above.
                    if (characterName.isNotBlank() && characterName != "随机") {
                        // 应用自动属性分配
                        autoAllocateAbilityScores()

                        // 根据流程决定跳转目标
                        if (creationState.isForDoll) {
                            creationState.dollCharacterRace = creationState.selectedRace
                            creationState.dollCharacterClass = creationState.selectedClass
                            creationState.dollCharacterName = characterName
                            _dollCharacterName.value = characterName
                            _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                        } else {
                            creationState.characterName = characterName
                            _creationStep.value = CharacterCreationStep.CHARACTER_PREVIEW
                        }
                    }
                }
            }

            CharacterCreationStep.CHARACTER_PREVIEW -> {
                when {
                    // 属性调整按钮
                    userMessage.startsWith("inc_") -> {
                        val ability = userMessage.removePrefix("inc_")
                        creationState.increaseAbility(ability)
                    }
                    userMessage.startsWith("dec_") -> {
                        val ability = userMessage.removePrefix("dec_")
                        creationState.decreaseAbility(ability)
                    }
                    userMessage == "confirm_character" || userMessage.contains("完成") || userMessage.contains("确认") -> {
                        // 如果是陪玩角色创建，进入目标设定
                        if (creationState.isForDoll) {
                            // 同步陪玩角色名字到状态流
                            _dollCharacterName.value = creationState.dollCharacterName
                            // 设置默认角色为 partner
                            creationState.dollRole = "partner"
                            // 进入目标设定
                            _creationStep.value = CharacterCreationStep.GOAL_SETTING
                            var dollDialogueText = "太好了！我会以${creationState.dollCharacterName}的身份，作为你的${creationState.dollCharacterRace}${creationState.dollCharacterClass}伙伴，和你一起冒险！"
                            val dollDialogue = createDollDialogueMessage(dollId, dollDialogueText)
                            messages.add(dollDialogue)
                            val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                            messages.add(goalMessage)
                        } else {
                            // 保存用户创建数据（含子步骤的技能、法术与子职业）
                            creationState.saveUserCreationDataExtended()
                            // 个人角色：询问陪玩角色的身份
                            _creationStep.value = CharacterCreationStep.SELECT_DOLL_ROLE
                            var dollDialogueText = "哇，你的角色看起来很棒！我可以和你一起冒险吗？"
                            val dollDialogue = createDollDialogueWithActions(
                                dollId,
                                dollDialogueText,
                                listOf(
                                    MessageAction("role_partner", "加入", MessageActionType.SELECT_OPTION),
                                    MessageAction("role_observer", "旁观", MessageActionType.SELECT_OPTION)
                                )
                            )
                            messages.add(dollDialogue)
                        }
                    }
                    userMessage == "prev_step" -> {
                        // 清除所有子步骤状态，然后回到名字输入
                        resetSubStepState(creationState)
                        _creationStep.value = CharacterCreationStep.ENTER_NAME
                    }
                    userMessage == "retry" -> {
                        // 重新开始角色创建
                        resetCreationState()
                        _creationStep.value = CharacterCreationStep.SELECT_RACE
                    }
                    userMessage.startsWith("avatar_selected:") -> {
                        // 用户选择了立绘
                        val selectedUrl = userMessage.removePrefix("avatar_selected:")
                        creationState.avatarUrl = selectedUrl
                    }
                }
            }

            CharacterCreationStep.SELECT_DOLL_ROLE -> {
                when {
                    // The observer branch is tested first, so a message that reads as both
                    // negative and positive makes the partner an observer.
                    userMessage == "role_observer" || isNegativeResponse(userMessage) -> {
                        // 否定回复：陪玩角色旁观
                        creationState.dollRole = "observer"
                        // 直接进入目标设定
                        _creationStep.value = CharacterCreationStep.GOAL_SETTING
                        val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                        messages.add(goalMessage)
                    }
                    userMessage == "role_partner" || isPositiveResponse(userMessage) -> {
                        // 肯定回复：选择做冒险伙伴
                        creationState.dollRole = "partner"
                        // 进入陪玩角色创建
                        _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_CREATION
                        var dollDialogueText = "太好了！我可以作为你的伙伴一起冒险！我的角色由谁来决定？"
                        val dollDialogue = createDollDialogueWithActions(
                            dollId,
                            dollDialogueText,
                            listOf(
                                MessageAction("doll_design", "我来创建", MessageActionType.SELECT_OPTION),
                                MessageAction("doll_random", "你自己定", MessageActionType.SELECT_OPTION)
                            )
                        )
                        messages.add(dollDialogue)
                    }
                    userMessage == "role_dm" -> {
                        creationState.dollRole = "dm"
                        // 直接进入目标设定
                        _creationStep.value = CharacterCreationStep.GOAL_SETTING
                        val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                        messages.add(goalMessage)
                    }
                    userMessage == "role_villain" -> {
                        creationState.dollRole = "villain"
                        // 直接进入目标设定
                        _creationStep.value = CharacterCreationStep.GOAL_SETTING
                        val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                        messages.add(goalMessage)
                    }
                    else -> {
                        // 默认回应 - 仍然显示选项按钮
                        var dollDialogueText = "哇，你的角色看起来很棒！我可以和你一起冒险吗？"
                        val dollDialogue = createDollDialogueWithActions(
                            dollId,
                            dollDialogueText,
                            listOf(
                                MessageAction("role_partner", "加入", MessageActionType.SELECT_OPTION),
                                MessageAction("role_observer", "旁观", MessageActionType.SELECT_OPTION)
                            )
                        )
                        messages.add(dollDialogue)
                    }
                }
            }

            // 陪玩角色创建步骤
            CharacterCreationStep.DOLL_CHARACTER_CREATION -> {
                // 用户可以选择自己设计或随机生成陪玩角色
                if (userMessage == "doll_random" || isDollRandomSelection(userMessage)) {
                    // 随机生成：直接生成完整角色，让用户选择保留或刷新
                    val dollCharacter = generateRandomDollCharacter()
                    creationState.dollCharacterRace = dollCharacter.race
                    creationState.dollCharacterClass = dollCharacter.characterClass
                    creationState.dollCharacterName = dollCharacter.name
                    creationState.dollStrength = dollCharacter.strength
                    creationState.dollDexterity = dollCharacter.dexterity
                    creationState.dollConstitution = dollCharacter.constitution
                    creationState.dollIntelligence = dollCharacter.intelligence
                    creationState.dollWisdom = dollCharacter.wisdom
                    creationState.dollCharisma = dollCharacter.charisma
                    // Randomly generated stats are already final, so no points are left to spend.
                    creationState.dollRemainingPoints = 0  // 随机生成的属性不需要分配
                    // 保存随机生成的完整角色数据
                    creationState.dollSpellcastingJson = dollCharacter.spellcastingJson ?: ""
                    creationState.dollInventoryJson = dollCharacter.inventoryJson ?: ""
                    creationState.dollSelectedBackground = dollCharacter.background ?: ""
                    creationState.dollSelectedSubclass = dollCharacter.subclass ?: ""

                    // 显示完整角色并让用户选择
                    var dollDialogueText = "我将成为「${dollCharacter.name}」，一个${dollCharacter.race}${dollCharacter.characterClass}。这样的我，你觉得可以吗？"
                    val dollDialogue = createDollDialogueWithActions(
                        dollId,
                        dollDialogueText,
                        listOf(
                            MessageAction("refresh_doll", "🔄 换一换", MessageActionType.SELECT_OPTION),
                            MessageAction("confirm_doll", "✅ 确认", MessageActionType.SELECT_OPTION)
                        )
                    )
                    messages.add(dollDialogue)
                } else if (userMessage == "doll_design" || isDollDesignSelection(userMessage)) {
                    // 自己设计陪玩角色：进入种族选择（标记为 doll 角色）
                    creationState.isForDoll = true
                    creationState.dollCharacterRace = ""
                    creationState.dollCharacterClass = ""
                    creationState.dollCharacterName = ""
                    // 重置所有子步骤状态
                    resetSubStepState(creationState)
                    // 重置属性数据（用于陪玩角色）
                    creationState.resetDollAttributes()

                    _creationStep.value = CharacterCreationStep.SELECT_RACE
                } else if (userMessage == "refresh_doll") {
                    // 换一换
                    val dollCharacter = generateRandomDollCharacter()
                    creationState.dollCharacterRace = dollCharacter.race
                    creationState.dollCharacterClass = dollCharacter.characterClass
                    creationState.dollCharacterName = dollCharacter.name
                    creationState.dollStrength = dollCharacter.strength
                    creationState.dollDexterity = dollCharacter.dexterity
                    creationState.dollConstitution = dollCharacter.constitution
                    creationState.dollIntelligence = dollCharacter.intelligence
                    creationState.dollWisdom = dollCharacter.wisdom
                    creationState.dollCharisma = dollCharacter.charisma
                    creationState.dollRemainingPoints = 0
                    // 更新完整角色数据
                    creationState.dollSpellcastingJson = dollCharacter.spellcastingJson ?: ""
                    creationState.dollInventoryJson = dollCharacter.inventoryJson ?: ""
                    creationState.dollSelectedBackground = dollCharacter.background ?: ""
                    creationState.dollSelectedSubclass = dollCharacter.subclass ?: ""

                    // 更新显示角色并再次让用户选择
                    var dollDialogueText = "那我换成「${dollCharacter.name}」，一个${dollCharacter.race}${dollCharacter.characterClass}。这样可以吗？"
                    val dollDialogue = createDollDialogueWithActions(
                        dollId,
                        dollDialogueText,
                        listOf(
                            MessageAction("refresh_doll", "🔄 换一换", MessageActionType.SELECT_OPTION),
                            MessageAction("confirm_doll", "✅ 确认", MessageActionType.SELECT_OPTION)
                        )
                    )
                    messages.add(dollDialogue)
                } else if (userMessage == "confirm_doll") {
                    // 确认陪玩角色
                    // 同步陪玩角色名字到状态流
                    _dollCharacterName.value = creationState.dollCharacterName
                    // 陪玩角色确认后，进入目标设定
                    var dollDialogueText = "太好了！我会以${creationState.dollCharacterName}的身份，作为你的${creationState.dollCharacterRace}${creationState.dollCharacterClass}伙伴，和你一起冒险！"
                    val dollDialogue = createDollDialogueMessage(dollId, dollDialogueText)
                    messages.add(dollDialogue)

                    // 进入目标设定
                    _creationStep.value = CharacterCreationStep.GOAL_SETTING
                    val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                    messages.add(goalMessage)
                } else {
                    // 默认回应
                    var dollDialogueText = "我的角色由谁来决定？"
                    val dollDialogue = createDollDialogueWithActions(
                        dollId,
                        dollDialogueText,
                        listOf(
                            MessageAction("doll_design", "✏️ 我来创建", MessageActionType.SELECT_OPTION),
                            MessageAction("doll_random", "🎲 你自己定", MessageActionType.SELECT_OPTION)
                        )
                    )
                    messages.add(dollDialogue)
                }
            }
            CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL -> {
                // AI陪玩角色预览-流水线处理
                when {
                    // 属性加
                    userMessage.startsWith("increase_doll_") -> {
                        val attr = userMessage.removePrefix("increase_doll_")
                        creationState.increaseDollAttribute(attr)
                        // 增加版本号触发 UI 刷新
                        _dollPreviewVersion.value += 1
                        // 不跳转步骤，保持在预览页面
                        _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                    }
                    // 属性减
                    userMessage.startsWith("decrease_doll_") -> {
                        val attr = userMessage.removePrefix("decrease_doll_")
                        creationState.decreaseDollAttribute(attr)
                        // 增加版本号触发 UI 刷新
                        _dollPreviewVersion.value += 1
                        // 不跳转步骤，保持在预览页面
                        _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                    }
                    // 确认角色，继续
                    userMessage == "confirm_doll_preview" -> {
                        // 从 creationState 构建陪玩角色并保存
                        val dollCharacter = buildDollCharacterFromState()
                        // The JSON, background and subclass fields are copied from the built
                        // character after setDollCharacter. They must reflect that same object.
                        creationState.dollCharacter = dollCharacter
                        // 同步陪玩角色名字到状态流
                        _dollCharacterName.value = creationState.dollCharacterName
                            // 保存完整角色数据
                            creationState.dollSpellcastingJson = dollCharacter.spellcastingJson ?: ""
                            creationState.dollInventoryJson = dollCharacter.inventoryJson ?: ""
                            creationState.dollSelectedBackground = dollCharacter.background ?: ""
                            creationState.dollSelectedSubclass = dollCharacter.subclass ?: ""
                        // 陪玩角色已建好，子步骤选择还给用户的角色
                        creationState.restoreUserCreationDataExtended()

                        // 进入目标设定
                        var dollDialogueText = "太好了！我会以${creationState.dollCharacterName}的身份，作为你的${creationState.dollCharacterRace}${creationState.dollCharacterClass}伙伴，和你一起冒险！"
                        val dollDialogue = createDollDialogueMessage(dollId, dollDialogueText)
                        messages.add(dollDialogue)

                        _creationStep.value = CharacterCreationStep.GOAL_SETTING
                        val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                        messages.add(goalMessage)
                    }
                    // 换一换
                    userMessage == "refresh_doll" -> {
                        val dollCharacter = generateRandomDollCharacter()
                        creationState.dollCharacterRace = dollCharacter.race
                        creationState.dollCharacterClass = dollCharacter.characterClass
                        creationState.dollCharacterName = dollCharacter.name
                        creationState.dollStrength = dollCharacter.strength
                        creationState.dollDexterity = dollCharacter.dexterity
                        creationState.dollConstitution = dollCharacter.constitution
                        creationState.dollIntelligence = dollCharacter.intelligence
                        creationState.dollWisdom = dollCharacter.wisdom
                        creationState.dollCharisma = dollCharacter.charisma
                        creationState.dollRemainingPoints = 0
                            // 更新完整角色数据
                            creationState.dollSpellcastingJson = dollCharacter.spellcastingJson ?: ""
                            creationState.dollInventoryJson = dollCharacter.inventoryJson ?: ""
                            creationState.dollSelectedBackground = dollCharacter.background ?: ""
                            creationState.dollSelectedSubclass = dollCharacter.subclass ?: ""

                        // 增加版本号触发 UI 刷新
                        _dollPreviewVersion.value += 1

                        // 不跳转步骤，保持在预览页面
                        _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                    }
                    // 返回修改名字
                    userMessage == "doll_preview_back" -> {
                        // isForDoll stays set, so the name entered again still goes to the
                        // partner.
                        _creationStep.value = CharacterCreationStep.ENTER_NAME
                    }
                    // 头像选择
                    userMessage.startsWith("doll_avatar_selected:") -> {
                        val url = userMessage.removePrefix("doll_avatar_selected:")
                        creationState.dollAvatarUrl = url
                    }
                }
            }
            CharacterCreationStep.GOAL_SETTING -> {
                // 解析玩家目标并进入最终确认
                parsePlayerGoal(userMessage)
                val character = buildCharacterFromCreationState()
                _creationStep.value = CharacterCreationStep.CONFIRM_START
                messages.add(createFinalConfirmationMessage(dollId, character))
            }

            CharacterCreationStep.CONFIRM_START -> {
                // 确认开始：保存角色和故事到数据库
                if (userMessage == "confirm_start" || userMessage.contains("开始") || userMessage.contains("确认")) {
                    // The character and story are saved before the mode flags flip. If saving
                    // throws, the step stays at CONFIRM_START.
                    saveCharacterAndStory(dollId)
                    // 退出创建状态，设置 DND 模式为激活
                    _creationStep.value = null
                    _isDndMode.value = true
                    // This records which doll owns DND mode. It is cleared again on cancel.
                    _activeDollId.value = dollId  // 设置 DND 模式的持有者

                    // 如果是妖族角色，添加特殊提示消息作为开场白
                    if (CharacterCreationPromptBuilder.isMonsterRace(creationState.selectedRace)) {
                        val monsterWarning = buildString {
                            appendLine("🎉 角色创建完成！")
                            appendLine()
                            appendLine("你选择了扮演一个**${creationState.selectedRace}**——一个在传统社会中被视为怪物或敌人的种族。")
                            appendLine()
                            appendLine("⚠️ 特别说明：")
                            appendLine("作为${creationState.selectedRace}，你的冒险之路将充满独特的挑战：")
                            appendLine("• 其他角色可能会对你抱有偏见或恐惧")
                            appendLine("• 你可能需要不断证明自己的价值")
                            appendLine("• 某些场所可能会拒绝你进入")
                            appendLine("• 但也正因如此，你的故事将充满戏剧性和成长空间")
                            appendLine()
                            appendLine("你的冒险目标：**${creationState.playerGoal}**")
                            appendLine()
                            appendLine("✨ 冒险正式开始！")
                            appendLine()
                            appendLine("（AI将在故事中自然地融入你作为${creationState.selectedRace}所面临的独特处境和冲突。）")
                        }

                        messages.add(createNarrationMessage(
                            dollId,
                            monsterWarning,
                            MessageSubtype.SCENE_DESCRIPTION
                        ))
                    } else {
                        val startMessage = buildString {
                            appendLine("🎉 角色创建完成！")
                            appendLine()
                            appendLine("你的冒险目标：${creationState.playerGoal}")
                            appendLine()
                            appendLine("这个目标将引导你在这片大陆上书写属于自己的传奇...")
                            appendLine()
                            appendLine("✨ 冒险正式开始！")
                        }

                        messages.add(createNarrationMessage(
                            dollId,
                            startMessage,
                            MessageSubtype.SCENE_DESCRIPTION
                        ))
                    }

                    // 角色创建完成后，自动生成开场叙事
                    try {
                        val openingPrompt = "${creationState.characterName}的故事开始了。请以旁白口吻描述开场场景、当前环境和氛围，为冒险拉开序幕。"
                        val openingNarrative = processNarrativeInput(openingPrompt, dollId)
                        messages.addAll(openingNarrative)
                    } catch (e: Exception) {
                        Log.e("DndChatHandler", "开场叙事生成失败", e)
                    }
                } else if (userMessage == "go_back" || userMessage.contains("返回") || userMessage.contains("上一步")) {
                    // 返回修改目标
                    _creationStep.value = CharacterCreationStep.GOAL_SETTING
                    // The goal prompt is sent again so the player can replace the goal already
                    // parsed.
                    val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                    messages.add(goalMessage)
                } else if (userMessage == "retry" || userMessage.contains("重新")) {
                    // 重置状态，重新开始
                    resetCreationState()
                    messages.addAll(startCharacterCreation(dollId))
                } else {
                    // Unrecognized replies repeat the final confirmation with the current
                    // character.
                    val finalMessage = createFinalConfirmationMessage(dollId, buildCharacterFromCreationState())
                    messages.add(finalMessage)
                }
            }

            else -> {}
        }

        // Steps not listed in the when above fall through with no state change and return an empty
        // list.
        return messages
    }

    /** 检测是否是信息请求（属性、状态、背包等） */
    private fun isInfoQuery(content: String): Boolean {
        // 属性查询
        val statKeywords = listOf("属性", "能力值", "状态", "生命值", "血量", "hp")
        
        // 背包查询
        val inventoryKeywords = listOf("背包", "装备", "物品", "有什么")
        
        // 技能查询
        val skillKeywords = listOf("法术", "技能", "会什么")
        
        // 任务查询
        val questKeywords = listOf("任务", "进行", "做什么")
        
        // 时间查询
        val timeKeywords = listOf("时间", "几点", "日期")
        
        // 存档查询
        val saveKeywords = listOf("存档", "保存")
        
        val allKeywords = statKeywords + inventoryKeywords + skillKeywords + questKeywords + timeKeywords + saveKeywords
        
        // Plain substring match, case-sensitive: "HP" does not match "hp", and any sentence merely
        // containing a keyword such as "状态" or "有什么" counts as a query. Empty content returns
        // false.
        return allKeywords.any { content.contains(it) }
    }

    /** 处理信息请求（路由到角色扮演）*/
    private suspend fun handleInfoQuery(userMessage: String, dollId: String): Message {
        // Only the message is kept; the second value of the pair is dropped.
        val (response, _) = generateAiResponse(userMessage, dollId)
        return response
    }

    private suspend fun loadPlayerCharacter(storyId: String) {
        val playerChar = characterRepository.getPlayerCharacter(storyId)
        if (playerChar == null) {
            _playerCharacter.value = null
            return
        }
        val updated = playerChar.clearExpiredEffects()
        // Writes back only when clearing expired effects changed the JSON, so an unchanged
        // character costs no database update.
        if (updated.activeEffectsJson != playerChar.activeEffectsJson) {
            characterRepository.updateCharacter(updated)
            _playerCharacter.value = updated
        } else {
            _playerCharacter.value = playerChar
        }
    }

    private suspend fun loadExistingStory(storyId: String, dollId: String): Boolean {
        return try {
            val story = storyRepository.getStoryById(storyId)
            // A story owned by a different doll is rejected like a missing one, before any state
            // is touched.
            if (story == null || story.dollId != dollId) {
                return false
            }
            _currentStory.value = story
            _creationStep.value = null
            _isDndMode.value = true
            _activeDollId.value = dollId
            // The player must be loaded before the doll lookup below, because its id is excluded
            // from the match.
            loadPlayerCharacter(storyId)
            val characters = characterRepository.getCharactersByStory(storyId)
            val currentPlayerId = _playerCharacter.value?.id

            // 优先匹配 dollId，但避免与玩家角色重复
            var dollCharacter = characters.firstOrNull { it.dollId == dollId && it.id != currentPlayerId }
            // Falls back to the first "npc" character, still excluding the player. Both lookups
            // can fail, leaving the doll character null.
            if (dollCharacter == null) {
                // 其次选择 NPC 类型的角色
                dollCharacter = characters.firstOrNull { it.characterType == "npc" && it.id != currentPlayerId }
            }
            _dollCharacter.value = dollCharacter
            if (dollCharacter != null) {
                _dollCharacterName.value = dollCharacter.name
                // The role is restored only when a doll character exists, with "partner" when the
                // story has none recorded.
                creationState.dollRole = story.dollRole ?: "partner"
            } else {
                Log.w("DndChatHandler", "loadExistingStory: 未找到人偶角色（dollId=$dollId, storyId=$storyId）")
                // Clears any name left from a previous story so messages do not carry it over.
                _dollCharacterName.value = ""
            }

            // 初始化目标系统（从故事记录中恢复目标数据）
            val goalCategory = parseGoalCategoryFromType(story.playerGoalType ?: "")
            // A missing goal text defaults to exploring the world.
            val goalText = story.playerGoal ?: "探索世界"
            goalSystem.initializeStory(storyId, goalCategory, goalText)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ==================== 消息构建辅助方法 ====================

    /** 创建叙事消息芯片 */
    private fun createNarrationMessage(
        dollId: String,
        content: String,
        subtype: MessageSubtype,
        options: List<MessageAction>? = null
    ): Message {
        // Null while no story is loaded, e.g. during the creation flow.
        val storyId = _currentStory.value?.id
        // An empty name is passed as null so the builder receives no name rather than "".
        val dollCharName = _dollCharacterName.value.takeIf { it.isNotEmpty() }
        return NarrationMessageBuilder.createNarration(dollId, storyId, content, subtype, options, dollCharName)
    }

    /** 创建自由对话消息芯片 */
    private fun createDollDialogueMessage(dollId: String, text: String): Message {
        val storyId = _currentStory.value?.id
        val dollCharName = _dollCharacterName.value.takeIf { it.isNotEmpty() }
        return NarrationMessageBuilder.createDollDialogue(dollId, storyId, text, dollCharName)
    }

    /** 创建带操作按钮的自由对话消息芯片 */
    private fun createDollDialogueWithActions(
        dollId: String,
        text: String,
        actions: List<MessageAction> = emptyList()
    ): Message {
        val storyId = _currentStory.value?.id
        val dollCharName = _dollCharacterName.value.takeIf { it.isNotEmpty() }
        return NarrationMessageBuilder.createDollDialogueWithActions(dollId, storyId, text, dollCharName, actions)
    }

    // ==================== 创建流程消息构建方法 ====================
    // 创建人偶身份选择消息
    private fun createDollRoleSelectionMessage(dollId: String): Message {
        val narrativeText = buildString {
            appendLine("🎭 第四步：选择人偶的定位")
            appendLine()
            appendLine("在这场冒险中，你希望我以什么身份参与？")
            appendLine()
            appendLine("👁️ **观战者** - 我将在旁静静观看你的冒险，不参与故事")
            appendLine()
            appendLine("🤝 **伙伴** - 我将创建一个角色，作为你的队友一起冒险")
            appendLine()
            appendLine("🎲 **主持人** - 我将担任主持人，为你推进剧情、扮演各种角色")
            appendLine()
            appendLine("😈 **反派** - 我将成为你的对手，为你制造挑战和阻碍")
        }
        // Option order matches the order of the roles described in the text.
        return createNarrationMessage(
            dollId = dollId,
            content = narrativeText,
            subtype = MessageSubtype.CHOICE_PROMPT,
            options = listOf(
                MessageAction("role_observer", "👁️ 观战者", MessageActionType.SELECT_OPTION),
                MessageAction("role_partner", "🤝 伙伴", MessageActionType.SELECT_OPTION),
                MessageAction("role_dm", "🎲 主持人", MessageActionType.SELECT_OPTION),
                MessageAction("role_villain", "😈 反派", MessageActionType.SELECT_OPTION)
            )
        )
    }

    // 创建人偶角色创建选择消息
    private fun createDollCharacterCreationChoiceMessage(dollId: String): Message {
        return createNarrationMessage(
            dollId = dollId,
            content = "我的角色由谁来决定？",
            subtype = MessageSubtype.CHOICE_PROMPT,
            options = listOf(
                MessageAction("doll_design", "🎨 你来设计", MessageActionType.SELECT_OPTION),
                MessageAction("doll_random", "🎲 命运决定", MessageActionType.SELECT_OPTION)
            )
        )
    }

    private fun createDollCharacterRaceSelectionMessage(dollId: String): Message {
        // Only the first ten races in RaceData.allRaces are offered, plus a random option.
        val actions = RaceData.allRaces.take(10).map { race ->
            MessageAction(
                id = "doll_race_${race.id}",
                label = "${getRaceEmoji(race.id)} ${race.name}",
                type = MessageActionType.SELECT_RACE
            )
        }.toMutableList()

        actions.add(MessageAction(
            id = "doll_random_race",
            label = "🎲 随机",
            type = MessageActionType.SELECT_OPTION
        ))

        return createNarrationMessage(
            dollId = dollId,
            content = "首先选择人偶伙伴的种族：",
            subtype = MessageSubtype.CHOICE_PROMPT,
            options = actions
        )
    }

    private fun generateRandomDollCharacter(): DndCharacter {
        // The group is picked first, then a subrace within it. A subrace in a small group is
        // therefore more likely than one in a large group.
        val randomSubrace = RaceGroupData.raceGroups.random().subraces.random()
        val randomClass = ClassData.allClasses.random()
        val randomBackground = BackgroundData.allBackgrounds.random()

        val characterName = generateRandomName(randomSubrace.name)

        val attributes = generateRandomPointBuyAttributes(randomClass.primaryAbilities).toMutableMap()
        // Racial bonuses are added after the point buy, so a final score can go above 15. An
        // ability missing from the map is treated as 10.
        randomSubrace.abilityBonuses.forEach { (ability, bonus) ->
            attributes[ability] = (attributes[ability] ?: 10) + bonus
        }

        val conModifier = DiceService.getAbilityModifier(attributes["constitution"] ?: 10)
        // Level 1 HP is the full hit die plus the constitution modifier, with no roll.
        val maxHp = randomClass.hitDie + conModifier
        // Only the upside of dexterity is capped. A modifier of +3 gives AC 14, and a modifier of
        // -1 gives AC 11.
        val dexModifier = DiceService.getAbilityModifier(attributes["dexterity"] ?: 10)
        // 基础护甲 12，敏捷加值最多 +2
        val armorClass = 12 + minOf(dexModifier, 2)

        val spellcastingJson = generateSpellcastingData(randomClass.id, attributes)
        val charismaModifier = DiceService.getAbilityModifier(attributes["charisma"] ?: 10)
        val mpSpResult = MpSpCalculator.calculate(
            characterClass = randomClass.name,
            level = 1,
            chaModifier = charismaModifier
        )

        // The random doll still takes subclass, fighting style, maneuvers, age and avatar from
        // creationState. Values left from an earlier selection carry over into it.
        val charId = UUID.randomUUID().toString()
        // storyId is read at build time and is "" when no story is set.
        return DndCharacter(
            id = charId,
            storyId = _currentStory.value?.id ?: "",
            name = characterName,
            race = randomSubrace.name,
            characterClass = randomClass.name,
            subclass = randomClass.subclasses.find { it.id == creationState.selectedSubclass }?.name ?: "",
            fightingStyle = creationState.selectedFightingStyle.takeIf { it.isNotEmpty() },
            maneuversJson = if (creationState.selectedManeuvers.isNotEmpty()) Gson().toJson(creationState.selectedManeuvers.toList()) else null,
            level = 1,
            background = randomBackground.name,
            alignment = "守序善良",
            strength = attributes["strength"] ?: 10,
            dexterity = attributes["dexterity"] ?: 10,
            constitution = attributes["constitution"] ?: 10,
            intelligence = attributes["intelligence"] ?: 10,
            wisdom = attributes["wisdom"] ?: 10,
            charisma = attributes["charisma"] ?: 10,
            maxHp = maxHp,
            currentHp = maxHp,
            tempHp = 0,
            currentAc = armorClass,
            baseAc = armorClass,
            proficiencyBonus = 2,
            skillProficienciesJson = buildSkillProficiencyJson(randomClass, randomBackground),
            conditions = emptyList(),
            saveProficienciesJson = buildSaveProficiencyJson(randomClass),
            equipmentJson = generateStartingEquipment(randomClass.id, randomBackground.id),
            coinPurseJson = "{\"cp\":0,\"sp\":0,\"ep\":0,\"gp\":10,\"pp\":0}",
            mpCurrent = mpSpResult.mpMax,
            mpMax = mpSpResult.mpMax,
            spCurrent = mpSpResult.spMax,
            spMax = mpSpResult.spMax,
            spellcastingJson = spellcastingJson,
            backstory = "",
            customDescription = "",
            baseAge = creationState.selectedAge,
            avatarUrl = creationState.dollAvatarUrl,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            subrace = null,
            skillExpertiseJson = null,
            inventoryJson = null,
            classResourcesJson = null,
            currentLocation = null,
            activeQuestsJson = null,
            relationshipsJson = null,
            memoryOfPlayer = null,
            foreshadowingJson = null
        )
    }

    private fun generateRandomPointBuyAttributes(primaryAbilities: List<String>): Map<String, Int> {
        val attrs = mutableMapOf(
            "strength" to 8, "dexterity" to 8, "constitution" to 8,
            "intelligence" to 8, "wisdom" to 8, "charisma" to 8
        )
        // 27 点购点：先平均提升主属性，剩余点数随机分配
        var pointsLeft = 27
        val shuffledPrimary = primaryAbilities.shuffled()
        for (ability in shuffledPrimary) {
            if (pointsLeft > 0) {
                // The target is a score, not a point count. pointsLeft shrinks after each primary
                // ability is raised, so abilities later in the shuffled order get a smaller share,
                // and the shuffle spreads that disadvantage at random. Scores are capped at 15,
                // and dividing by at least 1 keeps an empty primary list safe.
                val increase = minOf(15, pointsLeft / primaryAbilities.size.coerceAtLeast(1) + 8)
                val cost = calculatePointBuyCost(increase) - calculatePointBuyCost(8)
                // A target of 8 would change nothing, so it is skipped. A target whose cost
                // exceeds the remaining points is skipped too, which leaves that ability at 8.
                if (cost <= pointsLeft && increase > 8) {
                    attrs[ability] = increase
                    pointsLeft -= cost
                }
            }
        }
        val allAbilities = attrs.keys.toList().shuffled()
        // Leftover points are spent one step at a time on random abilities. Scores already at 15
        // are passed over.
        while (pointsLeft > 0) {
            val ability = allAbilities.random()
            val current = attrs[ability] ?: 8
            if (current >= 15) continue
            val cost = calculatePointBuyCost(current + 1) - calculatePointBuyCost(current)
            // This stops at the first step that costs more than what is left, even if a cheaper
            // step exists elsewhere, so a few points can go unspent.
            if (cost > pointsLeft) break
            attrs[ability] = current + 1
            pointsLeft -= cost
        }
        return attrs
    }

    private fun buildDollCharacterFromState(): DndCharacter {
        // An unknown race name falls back to human.
        val race = RaceData.getRaceByName(creationState.dollCharacterRace) ?: RaceData.human
        // An unknown class name falls back to the first class in the list.
        val charClass = com.galderen.ai.dnd.data.ClassData.getClassByName(creationState.dollCharacterClass) ?: com.galderen.ai.dnd.data.ClassData.allClasses.first()
        // The background is always the first one in the list, whatever was chosen.
        val background = BackgroundData.allBackgrounds.first()
        val attributes = mapOf(
            "strength" to creationState.dollStrength,
            "dexterity" to creationState.dollDexterity,
            "constitution" to creationState.dollConstitution,
            "intelligence" to creationState.dollIntelligence,
            "wisdom" to creationState.dollWisdom,
            "charisma" to creationState.dollCharisma
        )
        val conModifier = DiceService.getAbilityModifier(attributes["constitution"] ?: 10)
        val maxHp = charClass.hitDie + conModifier
        val dexModifier = DiceService.getAbilityModifier(attributes["dexterity"] ?: 10)
        // 基础护甲 12，敏捷加值最多 +2
        val armorClass = 12 + minOf(dexModifier, 2)
        val spellcastingJson = generateSpellcastingData(charClass.id, attributes)
        val charismaModifier = DiceService.getAbilityModifier(attributes["charisma"] ?: 10)
        val mpSpResult = MpSpCalculator.calculate(
            characterClass = charClass.name,
            level = 1,
            chaModifier = charismaModifier
        )

        val charId = UUID.randomUUID().toString()
        return DndCharacter(
            id = charId,
            storyId = _currentStory.value?.id ?: "",
            name = creationState.dollCharacterName,
            race = race.name,
            characterClass = charClass.name,
            subclass = charClass.subclasses.find { it.id == creationState.selectedSubclass }?.name ?: "",
            fightingStyle = creationState.selectedFightingStyle.takeIf { it.isNotEmpty() },
            maneuversJson = if (creationState.selectedManeuvers.isNotEmpty()) Gson().toJson(creationState.selectedManeuvers.toList()) else null,
            level = 1,
            background = background.name,
            alignment = "守序善良",
            strength = attributes["strength"] ?: 10,
            dexterity = attributes["dexterity"] ?: 10,
            constitution = attributes["constitution"] ?: 10,
            intelligence = attributes["intelligence"] ?: 10,
            wisdom = attributes["wisdom"] ?: 10,
            charisma = attributes["charisma"] ?: 10,
            maxHp = maxHp,
            currentHp = maxHp,
            tempHp = 0,
            // Temporary HP starts at 0.
            currentAc = armorClass,
            baseAc = armorClass,
            proficiencyBonus = 2,
            skillProficienciesJson = buildSkillProficiencyJson(charClass, background, extraSkills = creationState.selectedSkills),
            conditions = emptyList(),
            saveProficienciesJson = buildSaveProficiencyJson(charClass),
            equipmentJson = generateStartingEquipment(charClass.id, background.id),
            coinPurseJson = "{\"cp\":0,\"sp\":0,\"ep\":0,\"gp\":10,\"pp\":0}",
            mpCurrent = mpSpResult.mpMax,
            mpMax = mpSpResult.mpMax,
            spCurrent = mpSpResult.spMax,
            spMax = mpSpResult.spMax,
            spellcastingJson = spellcastingJson,
            backstory = "",
            customDescription = "",
            avatarUrl = creationState.dollAvatarUrl,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            subrace = null,
            skillExpertiseJson = null,
            inventoryJson = null,
            classResourcesJson = null,
            currentLocation = null,
            activeQuestsJson = null,
            relationshipsJson = null,
            memoryOfPlayer = null,
            foreshadowingJson = null
        )
    }

    /**
     * 创建种族选择消息
     */
    private fun createRaceSelectionMessage(dollId: String): Message {
        // The three options are cached in creationState and only rolled when the list is empty.
        // Repeated prompts show the same races until the list is cleared. The returned message has
        // no content, so the options live only in the state.
        if (creationState.currentRaceOptions.isEmpty()) {
            val allRaces = RaceData.allRaces
            val shuffledRaces = allRaces.shuffled().take(3)
            creationState.currentRaceOptions.clear()
            creationState.currentRaceOptions.addAll(shuffledRaces.map { it.id })
        }

        return Message(
            dollId = dollId,
            content = "",
            isUser = false,
            messageType = MessageType.SYSTEM_INFO
        )
    }

    /**
     * 获取种族对应的表情符号
     */
    private fun getRaceEmoji(raceId: String): String {
        // Ids not listed here fall back to the human emoji.
        return when (raceId) {
            "human_variant" -> "👤"
            "human" -> "👤"
            "mountain_dwarf" -> "⚒️"
            "hill_dwarf" -> "⚒️"
            "high_elf" -> "🧝"
            "wood_elf" -> "🧝"
            "drow" -> "🧝"
            "lightfoot_halfling" -> "🍀"
            "stout_halfling" -> "🍀"
            "rock_gnome" -> "🔧"
            "forest_gnome" -> "🔧"
            "dragonborn" -> "🐲"
            "half_orc" -> "👹"
            "half_elf" -> "🌟"
            "tiefling" -> "😈"
            "goblin" -> "👺"
            "orc" -> "🐗"
            "bugbear" -> "🐻"
            "gnoll" -> "🐺"
            "lizardfolk" -> "🦎"
            else -> "👤"
        }
    }

    /**
     * 中文化属性名称
     */
    private fun abilityCn(ability: String): String {
        // Keys that are not listed are returned unchanged.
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
     * 创建职业选择消息
     */
    private fun createClassSelectionMessage(dollId: String, race: String): Message {
        // This uses the same caching as the race options. The class list is kept until
        // currentClassOptions is cleared.
        if (creationState.currentClassOptions.isEmpty()) {
            val raceObj = RaceData.getRaceByName(race)
            // An unknown race gives no bonuses and so no recommendations. In that case all three
            // options are random.
            val raceAbilityBonus = raceObj?.abilityBonuses ?: emptyMap()

            // 根据种族属性加成推荐职业
            val recommendedClasses = getRecommendedClasses(raceAbilityBonus)
            val classOptions = mutableListOf<String>()
            classOptions.addAll(recommendedClasses.take(3))

            // 如果推荐职业不足3个，补充其他职业
            if (classOptions.size < 3) {
                // The list is padded with random classes until it holds three.
                val otherClasses = ClassData.allClasses
                    .shuffled()
                    .take(3 - classOptions.size)
                    .map { it.id }
                classOptions.addAll(otherClasses)
            }

            creationState.currentClassOptions.clear()
            creationState.currentClassOptions.addAll(classOptions)
        }

        return Message(
            dollId = dollId,
            content = "",
            isUser = false,
            messageType = MessageType.SYSTEM_INFO
        )
    }

    /**
     * 根据种族属性加成推荐职业
     */
    private fun getRecommendedClasses(raceAbilityBonus: Map<String, Int>): List<String> {
        val classes = ClassData.allClasses
        val recommended = mutableListOf<CharacterClass>()

        // 根据种族属性加成筛选适合的职业
        classes.forEach { charClass ->
            val primaryAbilities = charClass.primaryAbilities
            // A class qualifies when any of its primary abilities gets a positive racial bonus. A
            // zero or negative bonus does not count.
            val hasSynergy = primaryAbilities.any { ability ->
                // 检查种族是否给予该属性加成，且加成值为正数
                raceAbilityBonus.containsKey(ability) && (raceAbilityBonus[ability] ?: 0) > 0
            }

            if (hasSynergy) {
                recommended.add(charClass)
            }
        }

        // Matches keep the order of ClassData.allClasses, so the same race always yields the same
        // first three.
        return recommended.map { it.id }.take(3)
    }

    // ===== 私有：职业 Emoji =====
    private fun getClassEmoji(clazz: String): String {
        // An unknown class falls back to the fighter emoji.
        return when (clazz) {
            "fighter" -> "⚔️"
            "rogue" -> "🗡️"
            "wizard" -> "📖"
            "cleric" -> "✝️"
            "ranger" -> "🏹"
            "bard" -> "🎵"
            "paladin" -> "🛡️"
            "barbarian" -> "🪓"
            "monk" -> "👊"
            "druid" -> "🌿"
            "sorcerer" -> "🔮"
            "warlock" -> "👁️"
            else -> "⚔️"
        }
    }

    // ===== 私有：消息创建 =====

    /** 背景选择消息 */
    private fun createBackgroundSelectionMessage(dollId: String, clazz: String): Message {
        // Options are drawn only when none are stored, so showing this message again keeps the
        // same three backgrounds.
        if (creationState.currentBackgroundOptions.isEmpty()) {
            // This yields fewer than three options if fewer backgrounds exist.
            val backgrounds = BackgroundData.allBackgrounds.shuffled().take(3)
            creationState.currentBackgroundOptions.clear()
            creationState.currentBackgroundOptions.addAll(backgrounds.map { it.id })
        }
        return Message(
            dollId = dollId,
            content = "",
            isUser = false,
            messageType = MessageType.SYSTEM_INFO
        )
    }

    private fun skillCn(skill: String) : String {
        // An unknown skill id is returned unchanged.
        return when (skill) {
            "athletics" -> "运动"
            "acrobatics" -> "体操"
            "sleight_of_hand" -> "巧手"
            "stealth" -> "隐匿"
            "arcana" -> "奥秘"
            "history" -> "历史"
            "investigation" -> "调查"
            "nature" -> "自然"
            "religion" -> "宗教"
            "deception" -> "欺瞒"
            "intimidation" -> "威吓"
            "performance" -> "表演"
            "persuasion" -> "说服"
            "animal_handling" -> "驯兽"
            "insight" -> "洞悉"
            "medicine" -> "医药"
            "perception" -> "察觉"
            "survival" -> "生存"
            else -> skill
        }
    }

    /** 获取背景 Emoji */
    private fun getBackgroundEmoji(backgroundId: String): String {
        return when (backgroundId) {
            "acolyte" -> "⛪"
            "criminal" -> "🦹"
            "folk_hero" -> "🦸"
            "noble" -> "👑"
            "sage" -> "📚"
            "soldier" -> "🪖"
            "charlatan" -> "🎭"
            "hermit" -> "🧘"
            "entertainer" -> "🎪"
            "guild_artisan" -> "⚒️"
            "sailor" -> "⚓"
            "urchin" -> "🧒"
            else -> "📜"
        }
    }

    // ===== 私有：角色创建流程 - 名字和目标 =====

    /** 名字输入消息 */
    private fun createNameInputMessage(dollId: String): Message {
        return Message(
            dollId = dollId,
            content = "",
            isUser = false,
            messageType = MessageType.SYSTEM_INFO
        )
    }

    /** 目标设定消息 */
    private fun createGoalSettingMessage(dollId: String, characterName: String): Message {
        val prompt = buildString {
            appendLine("很好，$characterName。在踏上冒险之前，告诉我：")
            appendLine()
            appendLine("你踏上这段冒险旅程，心中怀抱着什么样的目标？")
            appendLine()
            appendLine("是为了成为最强的存在，让世人仰望？")
            appendLine("是为了建立一个属于自己的帝国，统治一方？")
            appendLine("是为了邂逅一段美好的爱情，找到灵魂的伴侣？")
            appendLine()
            appendLine("💡 也可以直接发送消息告诉我你独特的目标...")
        }
        // These action ids match keywords that parsePlayerGoal recognizes.
        return createNarrationMessage(dollId, prompt, MessageSubtype.CHOICE_PROMPT, listOf(
            MessageAction("power", "⚔️ 成为最强的存在", MessageActionType.SELECT_OPTION),
            MessageAction("empire", "👑 建立一个帝国", MessageActionType.SELECT_OPTION),
            MessageAction("love", "💕 邂逅美好的爱情", MessageActionType.SELECT_OPTION)
        ))
    }

    /** 从玩家消息解析目标类型 */
    private fun parsePlayerGoal(content: String) {
        // Branches are tried in order and the first match wins, so text mentioning both "power"
        // and "empire" becomes a power goal. Matching is case-sensitive substring search.
        when {
            content.contains("power") || content.contains("强大") || content.contains("最强") -> {
                creationState.playerGoalType = "power"
                creationState.playerGoal = "成为最强大的存在"
            }
            content.contains("empire") || content.contains("帝国") || content.contains("统治") -> {
                creationState.playerGoalType = "empire"
                creationState.playerGoal = "建立一个伟大的帝国"
            }
            content.contains("love") || content.contains("爱情") || content.contains("邂逅") -> {
                creationState.playerGoalType = "love"
                creationState.playerGoal = "邂逅一段美好的爱情"
            }
            else -> {
                creationState.playerGoalType = "custom"
                // Custom goals are capped. A 60-character message keeps its first 50 characters
                // plus "...", giving 53. A message of exactly 50 characters is kept whole.
                creationState.playerGoal = if (content.length > 50) content.take(50) + "..." else content
                // Only empty input gets the default goal. Whitespace-only text is not empty and is
                // kept as given.
                if (creationState.playerGoal.isEmpty()) {
                    creationState.playerGoal = "探索这个未知的世界"
                }
            }
        }
    }

    // ===== 私有：工具方法 =====

    /** 从创建状态组装完整角色 */
    private fun buildCharacterFromCreationState(): DndCharacter? {
        // When a backup exists, each saved field overrides the current selection separately. An
        // empty saved field falls back to the in-progress choice.
        val race = if (creationState.userHasBackup) {
            creationState.userSavedRace.ifEmpty { creationState.selectedRace }
        } else {
            creationState.selectedRace
        }
        val clazz = if (creationState.userHasBackup) {
            creationState.userSavedClass.ifEmpty { creationState.selectedClass }
        } else {
            creationState.selectedClass
        }
        val background = if (creationState.userHasBackup) {
            creationState.userSavedBackground.ifEmpty { creationState.selectedBackground }
        } else {
            creationState.selectedBackground
        }
        val name = if (creationState.userHasBackup) {
            creationState.userSavedName.ifEmpty { creationState.characterName }
        } else {
            creationState.characterName
        }

        // On the random path, the generated character keeps its other values but takes the
        // resolved name, race, class and background. If generation returns null, so does this
        // method.
        return if (creationState.creationMethod == "random") {
            generateRandomCharacter()?.copy(
                name = name,
                race = race,
                characterClass = clazz,
                background = background
            )
        } else {
            buildCharacterFromChoices(name, race, clazz, background)
        }
    }

    /**
     * Persists a new story built from creationState, then the optional partner NPC, the player
     * character, goals, a checkpoint, the story bible and both portraits, in that order.
     * Exceptions are logged and rethrown, and records already written stay stored.
     */
    private suspend fun saveCharacterAndStory(dollId: String) {
            try {
                // A seed counts only when a story type was chosen and equals its title, which is what
                // selecting a seed stores. With no match, the world, introduction and chapter title
                // fall back to fixed defaults.
                val matchingStorySeed = creationState.storySeeds.find { seed ->
                    seed.title == creationState.selectedStoryType && creationState.selectedStoryType.isNotEmpty()
                }

                val worldSetting = WorldBible(
                    worldName = matchingStorySeed?.title ?: "碎片人偶世界",
                    worldDescription = "D&D 第五版标准奇幻世界观",
                    importantLore = if (matchingStorySeed != null) {
                        listOf("故事主题: ${matchingStorySeed.title}", "世界氛围: ${matchingStorySeed.atmosphere}")
                    } else {
                        listOf("故事开始于一个神秘的地方")
                    }
                )

                val storyIntroContent = if (matchingStorySeed != null) {
                    "${matchingStorySeed.title}: ${matchingStorySeed.description}\n冒险目标: ${matchingStorySeed.goal}\n故事元素: ${matchingStorySeed.elements.joinToString("、")}"
                } else {
                    "探索世界"
                }
                val instruction = if (matchingStorySeed != null) {
                    "第一章：${matchingStorySeed.title}"
                } else {
                    "第一章：冒险开始"
                }
                val story = StoryArc(
                    mainPlot = storyIntroContent,
                    currentAct = instruction
                )

                val worldBibleJson = gson.toJson(worldSetting)
                val storyProgressJson = gson.toJson(story)

                val playerName = "${creationState.characterName}的故事"

                val goal = creationState.playerGoal
                val goalType = creationState.playerGoalType

                val newStory = DndStory(
                    dollId = dollId,
                    userId = "",
                    dollRole = creationState.dollRole.ifEmpty { null },
                    title = playerName,
                    storyScript = null,
                    currentChapter = null,
                    storyState = "{}",
                    worldBibleJson = worldBibleJson,
                    storyArcJson = storyProgressJson,
                    playerGoal = goal,
                    playerGoalType = goalType
                )

                // The story is stored and published before any character, because both characters
                // take newStory.id as their storyId.
                storyRepository.createStory(newStory)
                _currentStory.value = newStory

                // ★ 先创建伙伴NPC角色
                if (creationState.dollRole == "partner" && creationState.dollCharacterName.isNotEmpty()) {
                    val partnerClass = ClassData.getClassByName(creationState.dollCharacterClass)
                    // HP is the class hit die (8 if the class is unknown) plus the Constitution
                    // modifier. For example, hit die 10 with modifier +2 gives 12.
                    val partnerHP = (partnerClass?.hitDie ?: 8) + DiceService.getAbilityModifier(creationState.dollConstitution)
                    // The Dexterity bonus is capped at +2, but a negative modifier is not floored.
                    // Modifier +4 gives 14, and -1 gives 11.
                    val partnerAC = 12 + DiceService.getAbilityModifier(creationState.dollDexterity).coerceAtMost(2)
                    val partnerMpSp = MpSpCalculator.calculate(
                        characterClass = creationState.dollCharacterClass,
                        level = 1,
                        chaModifier = DiceService.getAbilityModifier(creationState.dollCharisma)
                    )
                    val partnerCharacter = DndCharacter(
                        id = UUID.randomUUID().toString(),
                        storyId = newStory.id,
                        dollId = dollId,
                        characterType = "npc",
                        name = creationState.dollCharacterName,
                        race = creationState.dollCharacterRace,
                        subrace = null,
                        characterClass = creationState.dollCharacterClass,
                        subclass = creationState.dollSelectedSubclass.ifEmpty { null },
                        background = creationState.dollSelectedBackground.ifEmpty { "士兵" },
                        alignment = "中立善良",
                        level = 1,
                        strength = creationState.dollStrength,
                        dexterity = creationState.dollDexterity,
                        constitution = creationState.dollConstitution,
                        intelligence = creationState.dollIntelligence,
                        wisdom = creationState.dollWisdom,
                        charisma = creationState.dollCharisma,
                        currentHp = partnerHP,
                        maxHp = partnerHP,
                        currentAc = partnerAC,
                        baseAc = partnerAC,
                        proficiencyBonus = 2,
                        // A partner the user designed keeps the skills it was built with; the selections now hold the user's.
                        skillProficienciesJson = creationState.dollCharacter?.skillProficienciesJson ?: BackgroundData.getBackgroundByName(creationState.dollSelectedBackground.ifEmpty { "士兵" }).let { partnerBackground ->
                            if (partnerClass != null && partnerBackground != null) {
                                // Proficiencies are built only when both class and background
                                // resolve; otherwise they are "[]".
                                buildSkillProficiencyJson(partnerClass, partnerBackground, creationState.selectedSkills)
                            } else {
                                "[]"
                            }
                        },
                        skillExpertiseJson = "[]",
                        saveProficienciesJson = partnerClass?.let { buildSaveProficiencyJson(it) } ?: "[]",
                        equipmentJson = creationState.dollInventoryJson.ifEmpty {
                            val partnerBackground = BackgroundData.getBackgroundByName(creationState.dollSelectedBackground.ifEmpty { "士兵" })
                            if (partnerClass != null && partnerBackground != null) {
                                generateStartingEquipment(partnerClass.id, partnerBackground.id)
                            } else {
                                "[]"
                            }
                        },
                        coinPurseJson = """{"cp":0,"sp":0,"ep":0,"gp":10,"pp":0}""",
                        mpCurrent = partnerMpSp.mpMax,
                        mpMax = partnerMpSp.mpMax,
                        spCurrent = partnerMpSp.spMax,
                        spMax = partnerMpSp.spMax,
                        spellcastingJson = creationState.dollSpellcastingJson.ifEmpty {
                            // Unlike the other JSON fields, an unknown class leaves spellcasting
                            // as an empty string, not "[]".
                            if (partnerClass != null) {
                                generateSpellcastingData(
                                    partnerClass.id,
                                    mapOf(
                                        "strength" to creationState.dollStrength,
                                        "dexterity" to creationState.dollDexterity,
                                        "constitution" to creationState.dollConstitution,
                                        "intelligence" to creationState.dollIntelligence,
                                        "wisdom" to creationState.dollWisdom,
                                        "charisma" to creationState.dollCharisma
                                    )
                                )
                            } else {
                                ""
                            }
                        },
                        conditions = emptyList(),
                        relationshipsJson = "[]",
                        activeQuestsJson = "[]",
                        status = "active",
                        avatarUrl = creationState.dollAvatarUrl,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis(),
                        inventoryJson = null,
                        classResourcesJson = null,
                        backstory = null,
                        customDescription = null,
                        currentLocation = null,
                        memoryOfPlayer = null,
                        foreshadowingJson = null
                    )

                    // _dollCharacter is assigned only here, after the partner is stored, and the
                    // doll portrait step below reads it back.
                    characterRepository.createCharacter(partnerCharacter)
                    _dollCharacter.value = partnerCharacter
                }

                // ★ 创建玩家角色
                val playerCharacter = buildCharacterFromCreationState()
                if (playerCharacter != null) {
                    // 插入前绑定到新故事
                    val characterToInsert = playerCharacter.copy(storyId = newStory.id)
                    characterRepository.createCharacter(characterToInsert)
                    _playerCharacter.value = playerCharacter.copy(storyId = newStory.id)

                    // 目标系统初始化
                    val category = parseGoalCategoryFromType(creationState.playerGoalType)
                    // Goals are initialised only once the player character exists, keyed by the
                    // new story id.
                    goalSystem.initializeStory(newStory.id, category, creationState.playerGoal)
                } else {
                    // Returning here leaves the story, and any partner, stored without a
                    // checkpoint, story bible or portraits.
                    Log.e("DndChatHandler", "Failed to build character from creation state")
                    return
                }

                // The checkpoint is taken after the story, characters and goals are written and
                // before the story bible is built.
                saveLoadService.saveGame(newStory.id, SaveLoadService.SaveType.CHECKPOINT, "角色创建完成")

                // An empty story type becomes "史诗奇幻" for the bible, while the world setting above
                // has already used its own defaults.
                val storyType = creationState.selectedStoryType.ifEmpty { "史诗奇幻" }
                storyBibleManager.initializeStoryBible(
                    storyId = newStory.id,
                    storyPreference = storyType,
                    playerCharacter = playerCharacter,
                    existingWorldBibleJson = worldBibleJson,
                    existingStoryArcJson = storyProgressJson
                )

                // ★ 玩家 NPC 立绘初始化
                val npcAvatar = playerCharacter.avatarUrl
                    ?: npcAvatarService.getOrAssignAvatar(
                        npcName = playerCharacter.name,
                        npcDescription = buildNpcDescriptionForAvatar(
                            race = playerCharacter.race,
                            gender = if (creationState.userHasBackup) creationState.userSavedGender else creationState.selectedGender,
                            title = playerCharacter.characterClass
                        ),
                        raceCategory = playerCharacter.race
                    )
                // The character's avatarUrl is used whenever it is non-null, even if blank; only
                // null triggers assignment. The gender comes from the saved value when
                // userHasBackup is set.
                _playerNpcAvatarUrl.value = npcAvatar

                // ★ 人偶 NPC 立绘初始化（独立于玩家 NPC）
                val dollChar = _dollCharacter.value
                if (dollChar != null) {
                    // newStory.dollId is the dollId argument, so this looks up the same doll the
                    // story was created for.
                    val dollDoll = dollRepository.getDollByIdSync(newStory.dollId)
                    // A blank doll avatar counts as absent, so the chain falls through to
                    // assigning a new portrait.
                    val dollAvatar = dollDoll?.avatar?.takeIf { it.isNotBlank() }
                    // 角色自带立绘优先，其次人偶头像，最后分配新立绘
                    _dollNpcAvatarUrl.value = dollChar.avatarUrl?.takeIf { it.isNotBlank() }
                        ?: dollAvatar
                        ?: npcAvatarService.getOrAssignAvatar(
                            npcName = dollChar.name,
                            npcDescription = buildNpcDescriptionForAvatar(
                                race = dollChar.race,
                                gender = creationState.selectedGender,
                                title = dollChar.characterClass
                            ),
                            raceCategory = dollChar.race
                        )
                }
            } catch (e: Exception) {
                Log.e("DndChatHandler", "Error saving character and story", e)
                // Rethrown so callers see the failure; nothing written earlier is rolled back.
                throw e
            }
    }

    // ==================== 辅助方法 ====================

    private fun parseGoalCategoryFromType(goalType: String): GoalCategory = when (goalType) {
        "power" -> GoalCategory.POWER
        "love" -> GoalCategory.LOVE
        "empire" -> GoalCategory.EMPIRE
        else -> GoalCategory.CUSTOM
    }

    private fun resetCreationState() {
        creationState.creationMethod = ""
        creationState.selectedRace = ""
        creationState.selectedClass = ""
        creationState.selectedBackground = ""
        creationState.selectedGender = ""
        creationState.characterName = ""
        creationState.playerGoal = ""
        creationState.playerGoalType = ""
        creationState.parsedStoryPreference = null
        creationState.resetAbilities()
        // The point pool goes back to 27 together with the ability reset, so a later allocation
        // starts from a full budget.
        creationState.availablePoints = 27
        creationState.selectedRaceGroup = ""
        creationState.selectedSubrace = ""
        creationState.selectedClassId = ""
        creationState.selectedSubclass = ""
        creationState.selectedSubclassConfirmed = false
        creationState.selectedFeat = ""
        creationState.selectedFeatConfirmed = false
        creationState.dollRole = ""
        creationState.dollCharacterRace = ""
        creationState.dollCharacterClass = ""
        creationState.dollCharacterName = ""
        creationState.dollCharacter = null
        creationState.avatarUrl = null
        creationState.dollAvatarUrl = null
        resetSubStepState(creationState)
    }

    /**
     * Leaves D&D mode entirely. Every exposed flow goes back to its initial value, and then the
     * whole creation state is wiped.
     */
    internal fun cancelStartupPhase() {
        _creationStep.value = null
        _isDndMode.value = false
        _activeDollId.value = null
        _dollCharacterName.value = ""
        _playerCharacter.value = null
        _currentStory.value = null
        resetCreationState()
    }

    private fun autoAllocateAbilityScores() {
        val selectedRace = creationState.selectedRace
        val selectedClass = creationState.selectedClass
        // Scores are filled only once both race and class are chosen. Otherwise the current scores
        // stay as they are. All six keys are overwritten together.
        if (selectedRace.isNotBlank() && selectedClass.isNotBlank()) {
            val suggestion = AttributeRecommender.recommendAttributes(selectedRace, selectedClass)
            val baseScores = suggestion.baseScores
            creationState.abilityScores["strength"] = baseScores.strength
            creationState.abilityScores["dexterity"] = baseScores.dexterity
            creationState.abilityScores["constitution"] = baseScores.constitution
            creationState.abilityScores["intelligence"] = baseScores.intelligence
            creationState.abilityScores["wisdom"] = baseScores.wisdom
            creationState.abilityScores["charisma"] = baseScores.charisma
        }
    }

    private fun generateRandomName(race: String, gender: String): String {
        // A race not listed here, including blank, uses the generic fallback list.
        val maleNames = when (race) {
            "侏儒" -> listOf("诺姆", "廷克", "布利克斯", "兹布", "芬格尔", "发条", "螺钉", "维克兹", "格林姆", "弹簧")
            "人类" -> listOf("亚瑟", "罗兰", "维克多", "马克西米利安", "卡尔", "汉斯", "威廉", "爱德华", "康拉德", "菲利克斯", "海因里希", "鲁道夫")
            "兽人" -> listOf("古尔", "特拉克", "莫格", "加兹", "卡兹", "鲁克", "破颅", "铁颚", "蛮锤", "血吼", "战歌", "戈隆")
            "矮人" -> listOf("索林", "巴林", "杜瓦林", "奇力", "菲力", "戴因", "葛罗音", "铁锤", "石拳", "莫拉丁", "钢须", "铜炉")
            "精灵" -> listOf("埃兰迪斯", "法拉米尔", "莱格拉斯", "埃尔隆德", "瑟兰", "风行者", "洛林", "银月", "凯勒布理安", "星刃", "林歌", "瑟瑞迪尔")
            "龙裔" -> listOf("阿克斯", "德拉赞", "纳迪尔", "托林", "巴尔扎", "雷格", "火焰舌", "克洛维斯", "黑曜", "凯尔索斯", "鳞盾")
            "半兽人" -> listOf("格鲁姆", "沙加", "乌拉克", "莫尔格", "达卡", "血斧", "碎骨", "罗德", "克鲁什", "加鲁克")
            "半精灵" -> listOf("埃拉丹", "艾洛希尔", "林迪尔", "凯勒巩", "艾瑞斯", "暮刃", "暗叶", "艾尔文", "晨风", "阿斯兰")
            "半身人" -> listOf("比尔博", "弗罗多", "山姆", "梅里", "皮平", "罗索", "托博德", "米洛", "芬恩", "老汤姆")
            "提夫林" -> listOf("阿坎", "莫迪斯", "维恩", "扎尔", "索伦", "灾厄", "暗影", "狱炎", "瓦里克", "泽恩")
            else -> listOf("亚瑟", "罗兰", "维克多", "卡尔", "爱德华", "威廉")
        }

        val femaleNames = when (race) {
            "侏儒" -> listOf("琪琪", "邦布尔", "蒂芙", "皮克茜", "格琳达", "妮克丝", "晶钻", "诺娃", "齿轮", "火花")
            "人类" -> listOf("艾琳娜", "伊莎贝拉", "索菲亚", "卡特琳", "玛格丽特", "安娜", "维多利亚", "贝亚特丽斯", "爱丽丝", "克莱尔", "萝丝", "黛安娜")
            "兽人" -> listOf("鲁娜", "加莎", "祖格娜", "沃卡", "德拉卡", "血蹄", "裂骨", "卡莎")
            "矮人" -> listOf("黛莎", "芙蕾亚", "海尔加", "格雷塔", "英格丽", "托尔加", "布琳希尔德", "赫尔迪斯", "钢心", "索拉")
            "精灵" -> listOf("阿尔温", "凯兰崔尔", "艾琳娜", "露娜", "星歌", "月影", "伊瑟琳", "银叶", "苏菲", "缇娅", "莉亚拉", "艾露恩", "薇丝帕", "夜风", "翠丝")
            "龙裔" -> listOf("凯莱尔", "米瑞", "萨德拉", "娜法拉", "瑟琳娜", "龙火", "阿莎拉", "伊格尼斯", "辉鳞", "茜瑞斯")
            "半兽人" -> listOf("卡什", "莎卡", "乌娜", "祖拉", "卡格拉", "血牙", "玛戈", "沃加")
            "半精灵" -> listOf("西尔维纳斯", "阿尔温", "艾拉", "莉安娜", "艾莉西亚", "瑟蕾丝", "月溪", "暮星", "卡琳", "艾琳")
            "半身人" -> listOf("罗茜", "埃斯梅拉达", "黛西", "波比", "莉莉", "贝拉", "佩妮", "霍莉", "桃乐丝", "温妮")
            "提夫林" -> listOf("凯拉", "泽菲", "莉莉丝", "薇恩", "安魂", "暗焰", "菲奥娜", "卡里斯")
            else -> listOf("艾琳娜", "索菲亚", "伊莎贝拉", "安娜", "玛格丽特", "克莱尔")
        }

        // Only these three exact strings pick the female list. Any other value, including blank,
        // gets the male list.
        val firstNameList = when (gender) {
            "女", "女性", "雌性" -> femaleNames
            else -> maleNames
        }

        // Every list above, including the fallbacks, is non-empty, so random() never throws here.
        // The result is a single given name with no surname.
        val firstName = firstNameList.random()
        return firstName
    }

    private fun createCharacterPreviewMessage(dollId: String, character: DndCharacter): Message {
        return Message(
            dollId = dollId,
            content = "",
            isUser = false,
            messageType = MessageType.SYSTEM_INFO
        )
    }

    private fun createFinalConfirmationMessage(dollId: String, character: DndCharacter?): Message {
        // With no character, a failure notice is shown instead of the start prompt, so the user is
        // never asked to start with nothing.
        if (character == null) {
            return createNarrationMessage(dollId, "角色生成失败，请重试。", MessageSubtype.SYSTEM_INFO)
        }

        val dollRoleDesc = when (creationState.dollRole) {
            "partner" -> "伙伴「${creationState.dollCharacterName}」"
            "dm" -> "主持人"
            "villain" -> "反派"
            "observer" -> "旁观"
            else -> "未设定"
        }

        // A seed title that is empty falls through to the story type, and an empty story type
        // falls through to "史诗奇幻", so the header always has a name. A missing seed and a seed with
        // an empty title take the same path.
        val storyName = creationState.selectedSeed?.title?.ifEmpty { null }
            ?: creationState.selectedStoryType.ifEmpty { "史诗奇幻" }
        // Only a null seed falls back to storyDescription. A seed with a blank description keeps
        // it, and the blank line is then skipped below.
        val storyDesc = creationState.selectedSeed?.description
            ?: creationState.storyDescription

        val confirmContent = buildString {
            appendLine("🎭 冒险即将开始")
            appendLine()

            append("📖 故事: $storyName")
            appendLine()
            if (storyDesc.isNotBlank()) {
                append("   $storyDesc")
                appendLine()
            }

            append("🧝 你: ${character.name} ${character.race}${character.characterClass}")
            appendLine()

            // Only a partner doll is shown with its own name, race and class. Every other role
            // shows just its label, and an unknown role shows "未设定".
            if (creationState.dollRole == "partner") {
                append("🐗 人偶: ${creationState.dollCharacterName} ${creationState.dollCharacterRace}${creationState.dollCharacterClass} (伙伴)")
                appendLine()
            } else {
                append("🎭 人偶: $dollRoleDesc")
                appendLine()
            }

            append("🎯 目标: ${creationState.playerGoal}")
            appendLine()
            appendLine()
            append("一切准备就绪，冒险即将开始！")
            appendLine()
        }

        // The action ids "confirm_start" and "go_back" are what the reply handling must match on,
        // so renaming them changes behaviour.
        return createNarrationMessage(
            dollId = dollId,
            content = confirmContent,
            subtype = MessageSubtype.CHOICE_PROMPT,
            options = listOf(
                MessageAction("confirm_start", "开启故事", MessageActionType.CONFIRM),
                MessageAction("go_back", "上一步", MessageActionType.SELECT_OPTION)
            )
        )
    }

    /** 构建角色详细信息消息 */
    private fun createCharacterInfoMessage(dollId: String, character: DndCharacter?): Message {
        // With no character the reply is SYSTEM_INFO rather than CHARACTER_SHEET.
        if (character == null) {
            return createNarrationMessage(dollId, "暂无角色信息。", MessageSubtype.SYSTEM_INFO)
        }
        
        val infoText = buildString {
            appendLine("📊 ${character.name} 的属性")
            appendLine()
            appendLine("力量: ${character.strength} (${DiceService.getAbilityModifier(character.strength)})")
            appendLine("敏捷: ${character.dexterity} (${DiceService.getAbilityModifier(character.dexterity)})")
            appendLine("体质: ${character.constitution} (${DiceService.getAbilityModifier(character.constitution)})")
            appendLine("智力: ${character.intelligence} (${DiceService.getAbilityModifier(character.intelligence)})")
            appendLine("感知: ${character.wisdom} (${DiceService.getAbilityModifier(character.wisdom)})")
            appendLine("魅力: ${character.charisma} (${DiceService.getAbilityModifier(character.charisma)})")
            appendLine()
            appendLine("生命值: ${character.currentHp}/${character.maxHp}")
            appendLine("护甲: ${character.currentAc}")
        }
        
        return NarrationMessageBuilder.createCharacterInfo(
            dollId = dollId,
            storyId = _currentStory.value?.id,
            content = infoText,
            subtype = MessageSubtype.CHARACTER_SHEET,
            senderName = _dollCharacterName.value.takeIf { it.isNotEmpty() }
        )
    }

    /** 构建背包消息 */
    private fun createInventoryMessage(dollId: String, character: DndCharacter?): Message {
        return createNarrationMessage(dollId, "🎒 背包内容展示（待实现）", MessageSubtype.INVENTORY_DISPLAY)
    }

    /** 构建法术列表消息 */
    private fun createSpellListMessage(dollId: String, character: DndCharacter?): Message {
        return createNarrationMessage(dollId, "✨ 法术列表展示（待实现）", MessageSubtype.SPELL_LIST)
    }

    /** 构建任务消息 */
    private suspend fun createQuestMessage(dollId: String): Message {
        // This reads the goal list as it is at this moment. It does not wait for changes.
        val goals = goalSystem.currentGoals.value
        // An empty goal list gives a fixed message instead of an empty header.
        if (goals.isEmpty()) {
            return createNarrationMessage(dollId, "📜 你当前没有设定的目标", MessageSubtype.QUEST_UPDATE)
        }
        
        // 获取主线目标
        val mainGoal = goals.find { it.goalType == GoalType.MAIN }
        // 获取进行中的非主线目标
        val sideGoals = goals.filter { it.status == GoalStatus.ACTIVE && it.goalType != GoalType.MAIN }
        
        val questText = buildString {
            appendLine("📜 当前目标")
            appendLine()
            
            if (mainGoal != null) {
                appendLine("【主线目标】${mainGoal.title}")
                appendLine("进度：${mainGoal.progress}%")
                appendLine(mainGoal.description)
                appendLine()
            }
            
            if (sideGoals.isNotEmpty()) {
                appendLine("【进行中的目标】")
                sideGoals.forEach {
                    appendLine("• ${it.title} (${it.progress}%)")
                }
            }
            
            // This counts COMPLETED goals of every type, the main goal included.
            val completed = goals.count { it.status == GoalStatus.COMPLETED }
            if (completed > 0) {
                appendLine()
                appendLine("✓ 已完成目标：$completed 个")
            }
        }
        
        return createNarrationMessage(dollId, questText, MessageSubtype.QUEST_UPDATE)
    }

    /** 构建时间消息 */
    private fun createTimeMessage(dollId: String): Message {
        val story = _currentStory.value
        // Without a loaded story the text falls back to "未知时间" instead of failing.
        val timeText = story?.let {
            timeService.formatGameTime(it.gameTimeSeconds)
        } ?: "未知时间"
        return createNarrationMessage(dollId, "🕐 当前时间：$timeText", MessageSubtype.TIME_PASSAGE)
    }

    /** 构建存档信息消息 */
    private suspend fun createSaveInfoMessage(dollId: String): Message {
        val story = _currentStory.value
        if (story == null) {
            return createNarrationMessage(dollId, "当前没有进行中的故事", MessageSubtype.SYSTEM_INFO)
        }
        
        val slots = saveLoadService.getSaveSlotsForStory(story.id)
        // Every slot falls into exactly one of the two lists, so the two counts always add up to
        // slots.size.
        val autoSaves = slots.filter { it.isAutoSave }
        val manualSaves = slots.filter { !it.isAutoSave }
        
        val saveText = buildString {
            appendLine("💾 存档信息")
            appendLine()
            appendLine("当前故事：${story.title}")
            appendLine()
            
            if (slots.isEmpty()) {
                appendLine("暂无存档")
            } else {
                appendLine("自动存档：${autoSaves.size} 个")
                appendLine("手动存档：${manualSaves.size} 个")
                appendLine()
                
                // 显示最新存档
                val latest = slots.firstOrNull()
                // This treats the first slot as the newest. Nothing here sorts, so it depends on
                // the order getSaveSlotsForStory returns.
                if (latest != null) {
                    appendLine("最新存档：${latest.title}")
                    appendLine("时间：${formatSaveTime(latest.saveTime)}")
                    latest.characterSummary?.let {
                        appendLine("角色：$it")
                    }
                }
            }
            
            appendLine()
            appendLine("你可以说「保存游戏」来创建手动存档")
        }
        
        return createNarrationMessage(dollId, saveText, MessageSubtype.SYSTEM_INFO)
    }

    /** 格式化存档时间 */
    private fun formatSaveTime(timestamp: Long): String {
        val date = Date(timestamp)
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared. The timestamp is epoch milliseconds, shown in the device's default locale
        // and time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return format.format(date)
    }

    /**
     * 强制保存当前游戏状态到存档
     * 将 story 和 character 写入数据库，并创建存档槽位
     *
     * @return 存档结果
     */
    suspend fun quickSave(): Result<String> {
        // Saving needs a story. Without one it returns a failure before anything reaches either
        // repository, so no slot is created.
        val story = _currentStory.value
        if (story == null) {
            Log.e(TAG, "quickSave: _currentStory is null, cannot save")
            return Result.failure(Exception("没有进行中的故事"))
        }

        // Step 1: 将内存中的 story 同步到数据库
        storyRepository.updateStory(story)

        // Step 2: 将内存中的 character 同步到数据库
        val character = _playerCharacter.value
        // A missing character is only logged. The slot is still created, from whatever the
        // repositories already hold for the character.
        if (character != null) {
            characterRepository.updateCharacter(character)
        } else {
            Log.w(TAG, "quickSave: _playerCharacter is null, no character to save")
        }

        // Step 3: 创建存档槽位（快照）
        return saveLoadService.quickSave(story.id)
    }

    // ==================== 存档功能 ====================

    /**
     * 手动保存游戏
     */
    suspend fun manualSave(title: String): Result<String> {
        // Saving needs a loaded story and fails without calling the service otherwise.
        val story = _currentStory.value ?: return Result.failure(Exception("没有进行中的故事"))
        return saveLoadService.manualSave(story.id, title)
    }

    /**
     * 加载存档
     */
    suspend fun loadSave(saveSlot: SaveLoadService.SaveSlot): Result<SaveLoadService.CompleteSaveData> {
        return saveLoadService.loadGame(saveSlot.filePath ?: "")
    }

    /**
     * 获取所有存档（从存档系统）
     */
    suspend fun getAllSaves(): List<SaveLoadService.SaveSlot> {
        return saveLoadService.getAllSaveSlots()
    }

    /**
     * 获取指定人偶的存档（从存档系统）
     */
    suspend fun getFileSystemSaves(dollId: String): List<SaveLoadService.SaveSlot> {
        return saveLoadService.getAllSaveSlots().filter { it.dollId == dollId }
    }

    /**
     * 加载故事（通过故事ID）
     */
    suspend fun loadStory(storyId: String): Result<Boolean> {
        return try {
            // Uses the stored doll id, not one passed in. Exceptions become a failed Result
            // instead of propagating.
            val success = loadExistingStory(storyId, currentDollId)
            if (success) {
                Result.success(true)
            } else {
                Result.failure(Exception("存档不存在或加载失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ==================== 快速开始 ====================

    /**
     * 处理快速开始（随机生成角色并进入确认步骤）
     */
    suspend fun quickStart(dollId: String): List<Message> {
        // This writes into the shared singleton creation state, replacing whatever an unfinished
        // manual creation had set.
        val state = creationState

        // 随机生成所有内容
        val race = com.galderen.ai.dnd.data.RaceGroupData.raceGroups.random().subraces.random()
        val dClass = com.galderen.ai.dnd.data.ClassData.allClasses.random()
        val background = com.galderen.ai.dnd.data.BackgroundData.allBackgrounds.random()

        state.selectedRace = race.name
        state.selectedClass = dClass.name
        state.selectedBackground = background.name
        val gender = listOf("男", "女").random()
        state.characterName = generateRandomName(race.name, gender)
        state.selectedGender = gender

        // 按职业分配预设属性
        val presetScores = when (dClass.name) {
            "战士" -> mapOf(
                "strength" to 15, "dexterity" to 12, "constitution" to 14,
                "intelligence" to 8, "wisdom" to 10, "charisma" to 8
            )
            "法师" -> mapOf(
                "strength" to 8, "dexterity" to 12, "constitution" to 12,
                "intelligence" to 15, "wisdom" to 14, "charisma" to 8
            )
            "牧师" -> mapOf(
                "strength" to 12, "dexterity" to 8, "constitution" to 14,
                "intelligence" to 10, "wisdom" to 15, "charisma" to 12
            )
            "游荡者" -> mapOf(
                "strength" to 8, "dexterity" to 15, "constitution" to 12,
                "intelligence" to 12, "wisdom" to 10, "charisma" to 14
            )
            else -> mapOf(
                "strength" to 12, "dexterity" to 12, "constitution" to 12,
                "intelligence" to 12, "wisdom" to 12, "charisma" to 12
            )
        }
        // The "?: 12" guard keeps every ability set even if a preset map lacks a key. For example,
        // a class with no preset gets 12 in all six.
        state.abilityScores["strength"] = presetScores["strength"] ?: 12
        state.abilityScores["dexterity"] = presetScores["dexterity"] ?: 12
        state.abilityScores["constitution"] = presetScores["constitution"] ?: 12
        state.abilityScores["intelligence"] = presetScores["intelligence"] ?: 12
        state.abilityScores["wisdom"] = presetScores["wisdom"] ?: 12
        state.abilityScores["charisma"] = presetScores["charisma"] ?: 12

        // 人偶角色
        state.dollRole = "partner"
        val dollRace = com.galderen.ai.dnd.data.RaceGroupData.raceGroups.random().subraces.random()
        // The partner gets a different class from the player whenever one exists. If the filter
        // leaves nothing, it falls back to any class, which may match the player's.
        val dollClass = com.galderen.ai.dnd.data.ClassData.allClasses.filter { it.name != dClass.name }.randomOrNull() ?: com.galderen.ai.dnd.data.ClassData.allClasses.random()
        state.dollCharacterRace = dollRace.name
        state.dollCharacterClass = dollClass.name
        state.dollCharacterName = generateRandomName(dollRace.name, listOf("男", "女").random())

        // 默认目标
        state.playerGoal = "寻找魔王之力的真相"
        state.playerGoalType = "main_quest"

        // Skips all the manual creation steps and lands directly on confirmation.
        _creationStep.value = CharacterCreationStep.CONFIRM_START

        return listOf(
            createNarrationMessage(
                dollId,
                buildString {
                    appendLine("⚡ 快速开始已为你准备好一切！")
                    appendLine()
                    appendLine("📖 故事: 魔王的觉醒")
                    appendLine("🧝 你: ${state.characterName} | ${state.selectedRace} ${state.selectedClass}")
                    appendLine("🐗 人偶: ${state.dollCharacterName} | ${state.dollCharacterRace} ${state.dollCharacterClass}")
                    appendLine("🎯 目标: ${state.playerGoal}")
                    appendLine()
                    appendLine("一切准备就绪，准备好开始冒险了吗？")
                },
                MessageSubtype.CHOICE_PROMPT,
                listOf(
                    MessageAction("confirm_start", "开启故事", MessageActionType.SELECT_OPTION),
                    MessageAction("go_back", "设定目标", MessageActionType.SELECT_OPTION)
                )
            )
        )
    }

    // ==================== 预设选择解析 ====================

    /**
     * 从用户选择中解析种族名称
     */
    private fun parseRaceSelection(content: String): String {
        // The random check runs before name matching, so input that contains "随机" and also names a
        // race still gets a random race.
        if (content.contains("random_race") || content.contains("随机")) {
            return com.galderen.ai.dnd.data.RaceData.allRaces.random().name
        }
        // 按名称或ID匹配
        val race = com.galderen.ai.dnd.data.RaceData.allRaces.find { content.contains(it.name) || content.contains(it.id) }
        return race?.name ?: "人类"
    }

    /**
     * 从用户选择中解析职业名称
     */
    private fun parseClassSelection(content: String): String {
        if (content.contains("random_class") || content.contains("随机")) {
            return com.galderen.ai.dnd.data.ClassData.allClasses.random().name
        }
        // Same matching rule as races: the first class in list order wins, and unmatched input
        // falls back to "战士".
        val dClass = com.galderen.ai.dnd.data.ClassData.allClasses.find { content.contains(it.name) || content.contains(it.id) }
        return dClass?.name ?: "战士"
    }

    private fun parseBackgroundSelection(content: String): String {
        // The random keywords are tested first, so a message with both "随机" and a background name
        // gets a random background.
        if (content.contains("random_bg") || content.contains("随机")) {
            return BackgroundData.allBackgrounds.random().name
        }

        return BackgroundData.allBackgrounds.find {
            content.contains(it.name) || content.contains(it.id)
        }?.name ?: "士兵"  // 默认士兵背景
    }

    private fun parseFeatSelection(content: String): String {
        if (content.contains("random_feat") || content.contains("随机")) {
            return FeatData.allFeats.random().id
        }

        return FeatData.allFeats.find {
            content.contains(it.name) || content.contains(it.id)
        }?.id ?: ""  // 默认无专长
    }

    private fun isExplicitDndCommand(content: String): Boolean {
        val commands = listOf(
            "开启故事模式", "进入故事模式", "开始故事模式", "开始故事",
            "进入故事", "开启故事", "启动故事模式"
        )
        return commands.any { content.contains(it) }
    }

    private fun hasPotentialDndInterest(content: String): Boolean {
        val keywords = listOf("跑团", "故事模式", "冒险", "dnd", "d&d",
            "角色扮演", "开始游戏", "新游戏", "创建角色",
            "无聊", "好无聊", "无聊啊", "好无聊啊", "想玩",
            "玩游戏", "玩点", "讲故事", "听故事", "来故事",
            "桌游", "rpg", "trpg", "克苏鲁", "coc",
            "开一局", "来一局", "开始一局")
        return keywords.any { content.contains(it) }
    }

    /**
     * 检测退出意图
     */
    private fun detectExitIntent(content: String): Boolean {
        return listOf("退出故事", "退出故事模式", "结束游戏", "不玩了",
            "停止故事", "退出模式", "结束故事", "退出冒险").any {
            content.contains(it)
        }
    }

    /**
     * 检测正面回应
     */
    private fun isPositiveResponse(content: String): Boolean {
        val positiveWords = listOf(
            "可以", "好啊", "行", "嗯", "好", "同意", "参加", "加入",
            "一起", "来吧", "好啊", "当然", "没问题", "ok", "yes"
        )
        // Matching is by substring, and lowercasing only affects the Latin words such as ok and
        // yes.
        return positiveWords.any { content.lowercase().contains(it) }
    }

    /**
     * 检测负面回应
     */
    private fun isNegativeResponse(content: String): Boolean {
        val negativeWords = listOf(
            "不用", "算了", "不", "不要", "不了", "拒绝", "不同意",
            "不需要", "不要", "算了", "算了", "no", "算了"
        )
        // The single character 不 alone is enough to count as negative.
        return negativeWords.any { content.lowercase().contains(it) }
    }

    /**
     * 判断用户回复是否选择让分身随机选择
     */
    private fun isDollRandomSelection(content: String): Boolean {
        // 你 alone matches, so a reply containing 你 and 我 passes both this check and the design
        // check.
        val randomKeywords = listOf("你", "你来", "你来定", "你自己", "你自己定",
            "你决定", "随机", "随便", "随机生成", "你选", "由你")
        return randomKeywords.any { content.contains(it) }
    }

    /**
     * 判断用户回复是否选择自己提供
     */
    private fun isDollDesignSelection(content: String): Boolean {
        val userKeywords = listOf("我", "我来", "我来创建", "我来设计", "我自己",
            "我自己定", "我定", "我决定", "我选", "设计", "创建", "自定义")
        return userKeywords.any { content.contains(it) }
    }

    // ==================== 显式退出请求处理 ====================
    /**
     * 处理退出请求（二次确认）
     * 支持故事模式和角色创建流程
     */
    private suspend fun handleExitRequest(content: String, dollId: String): List<Message> {
        return when {
            // The creation step is checked before story mode, so an unfinished character creation
            // gets the discard prompt even when story mode is also on; outside both states nothing
            // is returned.
            _creationStep.value != null -> {
                // 在创建流程中 → 二次确认退出
                listOf(createNarrationMessage(
                    dollId = dollId,
                    content = "确定要退出故事创建吗？当前进度将不会保存。",
                    subtype = MessageSubtype.CONFIRMATION,
                    options = listOf(
                        MessageAction("confirm_exit_creation", "🚪 确认退出", MessageActionType.CONFIRM),
                        MessageAction("cancel_exit", "❌ 取消", MessageActionType.CANCEL)
                    )
                ))
            }
            _isDndMode.value -> {
                // 在跑团模式 → 保存并退出
                listOf(createNarrationMessage(
                    dollId = dollId,
                    content = "确定要退出故事模式吗？退出后将保存当前进度。",
                    subtype = MessageSubtype.CONFIRMATION,
                    options = listOf(
                        MessageAction("save_and_exit", "💾 保存并退出", MessageActionType.CONFIRM),
                        MessageAction("cancel_exit", "❌ 取消", MessageActionType.CANCEL)
                    )
                ))
            }
            else -> emptyList()
        }
    }

    // ==================== 随机角色生成 ====================
    /**
     * 随机生成角色
     */
    private fun generateRandomCharacter(gender: String = ""): DndCharacter {
        val actualGender = gender.ifEmpty { listOf("男", "女").random() }
        // The pick is uniform over race groups first, then over subraces, so a subrace in a
        // one-entry group is likelier than one in a four-entry group.
        val race = RaceGroupData.raceGroups.random().let { group ->
            group.subraces.random()
        }
        val charClass = ClassData.allClasses.random()
        val background = BackgroundData.allBackgrounds.random()
        // The copy lets the racial bonuses below change these scores without touching the
        // recommender's map.
        val attributes = AttributeRecommender.recommendPointBuy(charClass.primaryAbilities).toMutableMap()

        // 种族加值
        for ((ability, bonus) in race.abilityBonuses) {
            // An ability missing from the recommendation starts at 10, so a +2 bonus on it gives
            // 12.
            attributes[ability] = (attributes[ability] ?: 10) + bonus
        }

        val conMod = DiceService.getAbilityModifier(attributes["constitution"] ?: 10)
        // The hit die plus the constitution modifier, e.g. a hit die of 10 with a modifier of +2
        // gives 12.
        val maxHp = charClass.hitDie + conMod
        val dexMod = DiceService.getAbilityModifier(attributes["dexterity"] ?: 10)
        // The dexterity modifier is capped at +2 but not floored: +3 gives 14, -1 gives 11.
        val ac = 12 + minOf(dexMod, 2)

        // This runs after the racial bonuses so the spellcasting data sees the final scores.
        val spellcastingData = generateSpellcastingData(charClass.id, attributes)
        val id = java.util.UUID.randomUUID().toString()
        // This is an empty id when no story is loaded.
        val storyId = _currentStory.value?.id ?: ""

        return DndCharacter(
            id = id,
            storyId = storyId,
            dollId = "",
            name = generateRandomName(race.name, actualGender),
            race = race.name,
            characterClass = charClass.name,
            subclass = charClass.subclasses.find { it.id == creationState.selectedSubclass }?.name ?: "",
            featId = if (creationState.userHasBackup) creationState.userSavedFeat.ifEmpty { creationState.selectedFeat }.ifEmpty { null } else creationState.selectedFeat.ifEmpty { null },
            fightingStyle = if (creationState.userHasBackup) creationState.userSavedFightingStyle.ifEmpty { creationState.selectedFightingStyle }.ifEmpty { null } else creationState.selectedFightingStyle.ifEmpty { null },
            maneuversJson = if (creationState.userHasBackup && creationState.userSavedManeuvers.isNotEmpty()) {
                Gson().toJson(creationState.userSavedManeuvers.toList())
            } else if (creationState.selectedManeuvers.isNotEmpty()) {
                Gson().toJson(creationState.selectedManeuvers.toList())
            } else null,
            level = 1,
            background = background.name,
            alignment = "守序善良",
            strength = attributes["strength"] ?: 10,
            dexterity = attributes["dexterity"] ?: 10,
            constitution = attributes["constitution"] ?: 10,
            intelligence = attributes["intelligence"] ?: 10,
            wisdom = attributes["wisdom"] ?: 10,
            charisma = attributes["charisma"] ?: 10,
            maxHp = maxHp,
            currentHp = maxHp,
            tempHp = 0,
            currentAc = ac,
            baseAc = ac,
            proficiencyBonus = 2,
            skillProficienciesJson = buildSkillProficiencyJson(charClass, background),
            saveProficienciesJson = buildSaveProficiencyJson(charClass),
            equipmentJson = generateStartingEquipment(charClass.id, background.id),
            coinPurseJson = """{"cp":0,"sp":0,"ep":0,"gp":15,"pp":0}""",
            spellcastingJson = spellcastingData,
            backstory = "",
            conditions = emptyList(),
            inventoryJson = generateStartingEquipment(charClass.id, background.id),
            baseAge = creationState.selectedAge, // 使用已选的年龄
            avatarUrl = creationState.avatarUrl, // 使用已选的头像URL
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            subrace = null,
            skillExpertiseJson = null,
            classResourcesJson = null,
            customDescription = null,
            currentLocation = null,
            activeQuestsJson = null,
            relationshipsJson = null,
            memoryOfPlayer = null,
            foreshadowingJson = null
        )
    }

    /**
     * 根据创建流程中的选择构建角色
     */
    private fun buildCharacterFromChoices(
        name: String,
        race: String,
        characterClass: String,
        background: String
    ): DndCharacter {
        // An unknown race, class or background name falls back to the first entry of its list
        // instead of failing, so a misspelt choice still builds a character.
        val raceData = RaceData.getRaceByName(race) ?: RaceData.allRaces.first()
        val classData = ClassData.getClassByName(characterClass) ?: ClassData.allClasses.first()
        val backgroundData = BackgroundData.getBackgroundByName(background) ?: BackgroundData.allBackgrounds.first()

        // Scores come from the first usable source: a non-empty saved backup, then the recommended
        // point-buy if no points have been spent (27 left), then the manual scores. Racial bonuses
        // are added only to the recommended set, and an ability missing from it starts at 10.
        val abilityScores = if (creationState.userHasBackup && creationState.userSavedAbilityScores.isNotEmpty()) {
            creationState.userSavedAbilityScores.toMutableMap()
        } else if (creationState.remainingPoints >= 27) {
            AttributeRecommender.recommendPointBuy(classData.primaryAbilities).toMutableMap().also {
                raceData.abilityBonuses.forEach { (ability, bonus) ->
                    it[ability] = (it[ability] ?: 10) + bonus
                }
            }
        } else {
            creationState.abilityScores.toMutableMap()
        }

        val conMod = DiceService.getAbilityModifier(abilityScores["constitution"] ?: 10)
        // Level-1 HP is the full hit die plus the Constitution modifier. A hit die of 10 with +2
        // gives 12, which is also the starting current HP.
        val maxHp = classData.hitDie + conMod
        val dexMod = DiceService.getAbilityModifier(abilityScores["dexterity"] ?: 10)
        // Dexterity adds at most +2 but is not floored. A modifier of +3 gives AC 14, and -1 gives
        // 11.
        val armorClass = 12 + minOf(dexMod, 2)
        val spellcastingDataJson = generateSpellcastingData(classData.id, abilityScores)

        // Auto grants are applied before the user's sub-step selections, so the selections work on
        // data that already holds the grants.
        val withAutoGrants = applyAutoGrantsToSpellcasting(spellcastingDataJson, creationState)
        val withSubStepSelections = applyUserSubStepSelections(withAutoGrants, creationState)

        // 计算 MP/SP
        val chaMod = DiceService.getAbilityModifier(abilityScores["charisma"] ?: 10)
        val selectedManeuversCount = creationState.selectedManeuvers.size
        val mpSp = MpSpCalculator.calculate(
            characterClass = classData.name,
            level = 1,
            chaModifier = chaMod,
            maneuversCount = selectedManeuversCount
        )

        return DndCharacter(
            id = UUID.randomUUID().toString(),
            storyId = _currentStory.value?.id ?: "",
            name = name,
            race = raceData.name,
            subrace = "",
            characterClass = classData.name,
            subclass = classData.subclasses.find { it.id == creationState.selectedSubclass }?.name ?: "",
            featId = if (creationState.userHasBackup) creationState.userSavedFeat.ifEmpty { creationState.selectedFeat }.ifEmpty { null } else creationState.selectedFeat.ifEmpty { null },
            fightingStyle = if (creationState.userHasBackup) creationState.userSavedFightingStyle.ifEmpty { creationState.selectedFightingStyle }.ifEmpty { null } else creationState.selectedFightingStyle.ifEmpty { null },
            maneuversJson = (if (creationState.userHasBackup && creationState.userSavedManeuvers.isNotEmpty()) creationState.userSavedManeuvers else creationState.selectedManeuvers).takeIf { it.isNotEmpty() }?.let { Gson().toJson(it.toList()) },
            level = 1,
            background = backgroundData.name,
            alignment = "守序善良",
            strength = abilityScores["strength"] ?: 10,
            dexterity = abilityScores["dexterity"] ?: 10,
            constitution = abilityScores["constitution"] ?: 10,
            intelligence = abilityScores["intelligence"] ?: 10,
            wisdom = abilityScores["wisdom"] ?: 10,
            charisma = abilityScores["charisma"] ?: 10,
            maxHp = maxHp,
            currentHp = maxHp,
            tempHp = 0,
            currentAc = armorClass,
            baseAc = armorClass,
            proficiencyBonus = 2,
            skillProficienciesJson = buildSkillProficiencyJson(classData, backgroundData, creationState.selectedSkills),
            skillExpertiseJson = "[]",
            saveProficienciesJson = buildSaveProficiencyJson(classData),
            equipmentJson = generateStartingEquipment(classData.id, backgroundData.id),
            coinPurseJson = """{"cp":0,"sp":0,"ep":0,"gp":15,"pp":0}""",
            mpMax = mpSp.mpMax,
            mpCurrent = mpSp.mpMax,
            spMax = mpSp.spMax,
            spCurrent = mpSp.spMax,
            spellcastingJson = withSubStepSelections,
            conditions = emptyList(),
            backstory = "",
            baseAge = creationState.selectedAge,
            avatarUrl = creationState.avatarUrl,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            inventoryJson = generateStartingEquipment(classData.id, backgroundData.id),
            classResourcesJson = null,
            customDescription = null,
            currentLocation = null,
            activeQuestsJson = null,
            relationshipsJson = null,
            memoryOfPlayer = null,
            foreshadowingJson = null
        )
    }

    private fun generateSpellcastingData(classId: String, attributes: Map<String, Int>): String {
        val spellcastingClasses = listOf("bard", "cleric", "druid", "sorcerer", "warlock", "wizard", "paladin", "ranger")
        // Non-casting classes get an empty string, not JSON, as their spellcasting data.
        if (classId.lowercase() !in spellcastingClasses) return ""

        val spellAbility = when (classId.lowercase()) {
            "wizard" -> "intelligence"
            "cleric", "druid", "ranger" -> "wisdom"
            else -> "charisma"
        }

        val abilityScore = attributes[spellAbility] ?: 10
        val modifier = DiceService.getAbilityModifier(abilityScore)
        // 10 + modifier equals 8 + proficiency bonus 2 + modifier. A +3 modifier gives DC 13 and a
        // +5 attack bonus.
        val spellSaveDC = 10 + modifier
        val spellAttackBonus = modifier + 2

        // The same map is used for current and maximum slots, so a new caster starts with every
        // slot available.
        val slots = when (classId.lowercase()) {
            "warlock" -> mapOf("1" to 1)
            else -> mapOf("1" to 2)
        }

        val cantrips = when (classId.lowercase()) {
            "wizard" -> listOf("法师之手", "魔法飞弹", "阅读魔法")
            "cleric" -> listOf("光亮术", "圣火术", "治疗真言")
            "warlock" -> listOf("奇术", "魔能爆")
            else -> listOf("光亮术", "修复术", "魔法伎俩")
        }

        val spells = when (classId.lowercase()) {
            "wizard" -> mapOf("1" to listOf("魔法飞弹", "护盾术", "睡眠术"))
            "cleric" -> mapOf("1" to listOf("治愈真言", "祝福术", "圣火术"))
            "warlock" -> mapOf("1" to listOf("魅惑人类", "魔法飞弹"))
            else -> mapOf("1" to listOf("治愈真言", "魔法飞弹"))
        }

        val data = SpellcastingData(
            spellcastingClass = classId,
            spellcastingAbility = spellAbility,
            spellSaveDc = spellSaveDC,
            spellAttackBonus = spellAttackBonus,
            cantrips = cantrips,
            spellsKnown = spells,
            spellSlotsCurrent = slots,
            spellSlotsMax = slots
        )
        return Gson().toJson(data)
    }

    /**
     * 生成随机名字
     */
    private fun generateRandomName(raceName: String): String {
        val firstNames = listOf("阿尔", "泰", "卡尔", "莫", "赛", "维克", "雷", "肖")
        val lastNames = listOf("萨斯", "隆", "文", "瑞尔", "克斯", "托", "恩", "纳")
        return "${firstNames.random()}${lastNames.random()}"
    }

    /**
     * 生成初始装备（基于职业）
     *
     * 容器物品（套包类）会被跳过
     */
    private fun generateStartingEquipment(classId: String, backgroundId: String): String {
        val equipment = mutableListOf<Map<String, Any>>()

        // 从 ClassData 获取初始装备
        try {
            // Any exception keeps the items collected so far. With no class data the result is
            // "[]".
            val classData = ClassData.getClassById(classId)
            if (classData != null && classData.startingEquipment.isNotEmpty()) {
                classData.startingEquipment.forEach { item ->
                    // 只处理有效名称的装备，跳过容器物品
                    resolveEquipmentChoices(item).forEach { (name, quantity) ->
                        if (name.isNotBlank() && !isContainerItem(name)) {
                            equipment.add(mapOf("name" to name, "quantity" to quantity))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 出错时保留已收集的装备
        }

        return Gson().toJson(equipment)
    }

    /**
     * 检查是否是容器物品（套包类）
     */
    private fun isContainerItem(name: String): Boolean {
        // An item counts as a container only if it has both a keyword and a pack word. "探险套装" is
        // skipped, and a name with "套" alone is kept.
        val hasKeyword = containerKeywords.any { keyword ->
            name.contains(keyword)
        }
        // 含关键词且含套包类型词时才视为容器
        if (hasKeyword) {
            val packPatterns = listOf("探险", "旅行", "地城", "学者", "外交", "艺人", "祭司", "窃贼", "盗贼", "皮带", "施法")
            return packPatterns.any { pattern -> name.contains(pattern) }
        }
        return false
    }

    /**
     * 解析装备选择：有 "或" 时只取第一个选项，
     * 再按 "和"、"加"、"、" 拆分为多个装备
     */
    private fun resolveEquipmentChoices(item: String): List<Pair<String, Int>> {
        val trimmed = item.trim()

        // 有 "或" 时只取第一个选项
        val orIndex = trimmed.indexOf("或")
        // Only an "或" past the first character counts as a choice. "长剑或战斧" keeps "长剑", while a
        // leading "或" falls through and the whole string is split.
        if (orIndex > 0) {
            val choices = trimmed.substring(0, orIndex).trim()
            // 移除 "和" 和 "加" 连接词
            val parts = choices.replace("和", "、").replace("加", "、").split("、")
            return parts.map { it.trim() }.filter { it.isNotBlank() }
                .mapNotNull { ci ->
                    val (name, qty) = cleanEquipmentName(ci)
                    // Entries whose cleaned name is blank are dropped rather than kept with a
                    // quantity.
                    if (name.isBlank()) null else name to qty
                }
        }

        // 移除 "和" 和 "加" 连接词
        val parts = trimmed.replace("和", "、").replace("加", "、").split("、")
        return parts.map { it.trim() }.filter { it.isNotBlank() }
            .mapNotNull { ci ->
                val (name, qty) = cleanEquipmentName(ci)
                if (name.isBlank()) null else name to qty
            }
    }

    private fun checkAndAdvance(targetStep: CharacterCreationStep): Boolean {
        _creationStep.value = targetStep
        return true
    }

    private fun filterSubStepPool(request: ChoiceRequest, state: CharacterCreationState): List<SelectableItem> {
        val rawPool = resolveSubStepPool(request)
        return rawPool.filter { item ->
            when (request.poolType) {
                PoolType.CANTRIP -> {
                    item.id !in state.completedCantrips && item.id !in state.selectedCantrips
                }
                PoolType.SPELL_LEVEL_1, PoolType.SPELL_LEVEL_2, PoolType.SPELL_LEVEL_3 -> {
                    val level = when (request.poolType) {
                        PoolType.SPELL_LEVEL_1 -> 1
                        PoolType.SPELL_LEVEL_2 -> 2
                        PoolType.SPELL_LEVEL_3 -> 3
                        else -> 1
                    }
                    val completed = state.completedSpells[level] ?: emptyList()
                    val selected = state.selectedSpells[level] ?: emptyList()
                    item.id !in completed && item.id !in selected
                }
                PoolType.SKILL -> !state.hasSkillProficiency(item.id)
                PoolType.FEAT -> {
                    val feat = FeatData.allFeats.find { it.id == item.id }
                    feat != null && !state.hasFeat(feat.id)
                }
                PoolType.FIGHTING_STYLE -> !state.hasFightingStyle(item.id)
                else -> true
            }
        }
    }

    private fun cleanEquipmentName(name: String): Pair<String, Int> {
        var cleaned = name.trim()
        var quantity = 1

        // A leading quantity word is stripped from the name and turned into a count
        val quantityPattern = Regex("^(一把|两把|三把|四把|五把|一个|两个|三个|四个|五个|一件|两件|三件|四件|五件|一支|两支|三支|四支|五支|十支|二十支|一本|两本|一块|两块|一幅)")
        val quantityMatch = quantityPattern.find(cleaned)
        if (quantityMatch != null) {
            val qtyStr = quantityMatch.value
            cleaned = cleaned.removePrefix(qtyStr).trim()
            quantity = when (qtyStr) {
                "两个", "两件", "两块", "两把", "两支", "两本" -> 2
                "三个", "三件", "三块", "三把", "三支", "三本" -> 3
                "四个", "四件", "四块", "四把", "四支", "四本" -> 4
                "五个", "五件", "五块", "五把", "五支", "五本" -> 5
                "十支" -> 10
                "二十支" -> 20
                else -> 1
            }
        }

        cleaned = cleaned.trimEnd(*charArrayOf())

        return cleaned to quantity
    }

    private fun buildSkillProficiencyJson(
        classData: CharacterClass,
        backgroundData: com.galderen.ai.dnd.data.Background,
        extraSkills: List<String> = emptyList()
    ): String {
        val skills = mutableSetOf<String>()
        if (classData.skillCount > 0 && classData.skillChoices.isNotEmpty()) {
            skills.addAll(classData.skillChoices.take(classData.skillCount).map { SkillData.getSkillNameCn(it) })
        }
        backgroundData.skillProficiencies.forEach { skills.add(SkillData.getSkillNameCn(it)) }
        skills.addAll(extraSkills)
        return com.google.gson.Gson().toJson(skills.toList())
    }

    private fun buildSaveProficiencyJson(classData: CharacterClass): String {
        val saves = classData.savingThrows.map { save ->
            when (save.lowercase()) {
                "strength" -> ""
                "dexterity" -> ""
                "constitution" -> ""
                "intelligence" -> ""
                "wisdom" -> ""
                "charisma" -> ""
                else -> save
            }
        }
        return com.google.gson.Gson().toJson(saves)
    }

    private fun getNextMainStep(current: CharacterCreationStep): CharacterCreationStep? {
        return when (current) {
            CharacterCreationStep.SELECT_RACE, CharacterCreationStep.SELECT_SUBRACE -> CharacterCreationStep.SELECT_CLASS
            CharacterCreationStep.SELECT_CLASS, CharacterCreationStep.SELECT_SUBCLASS -> CharacterCreationStep.SELECT_BACKGROUND
            CharacterCreationStep.SELECT_BACKGROUND -> CharacterCreationStep.SELECT_FEAT
            CharacterCreationStep.SELECT_FEAT -> CharacterCreationStep.ENTER_NAME
            CharacterCreationStep.ENTER_NAME -> CharacterCreationStep.CHARACTER_PREVIEW
            else -> null
        }
    }

    private fun mergeAndSort(pending: List<ChoiceRequest>): List<ChoiceRequest> {
        val result = mutableListOf<ChoiceRequest>()
        val skillPending = pending.filter { it.poolType == PoolType.SKILL }
        val languagePending = pending.filter { it.poolType == PoolType.LANGUAGE }
        val otherPending = pending.filter { it.poolType != PoolType.SKILL && it.poolType != PoolType.LANGUAGE }
        if (skillPending.isNotEmpty()) {
            val totalCount = skillPending.sumOf { it.count }
            val minPriority = skillPending.minOf { it.priority }
            result.add(
                skillPending.first().copy(
                    stepId = "merged_skills",
                    label = "选择技能熟练",
                    description = "${totalCount}项额外的技能熟练",
                    count = totalCount,
                    priority = minPriority
                )
            )
        }
        if (languagePending.isNotEmpty()) {
            val totalCount = languagePending.sumOf { it.count }
            val minPriority = languagePending.minOf { it.priority }
            result.add(
                languagePending.first().copy(
                    stepId = "merged_languages",
                    label = "",
                    description = "${totalCount}",
                    count = totalCount,
                    priority = minPriority
                )
            )
        }
        result.addAll(otherPending)
        return result.sortedBy { it.priority }
    }

    private fun calculatePendingSubSteps(
        state: CharacterCreationState,
        includeRace: Boolean = true,
        includeClass: Boolean = true,
        includeBg: Boolean = true,
        includeFeat: Boolean = true
    ): List<ChoiceRequest> {
        val pending = mutableListOf<ChoiceRequest>()
        val raceData = RaceData.getRaceByName(state.selectedRace)
        val classData = ClassData.getClassByName(state.selectedClass)
        val bgData = BackgroundData.getBackgroundByName(state.selectedBackground)
        if (includeRace && !state.raceSubStepsCompleted && raceData != null) {
            raceData.traits.forEach { trait ->
                trait.choiceRequest?.let { choice ->
                    if (!state.isCompleted(choice.stepId)) pending.add(choice)
                }
            }
        }
        if (includeClass && !state.classSubStepsCompleted && classData != null) {
            classData.choiceRequests.forEach { choice ->
                if (!state.isCompleted(choice.stepId)) pending.add(choice)
            }
        }
        if (includeBg && !state.backgroundSubStepsCompleted && bgData != null) {
            bgData.choiceRequests.forEach { choice ->
                if (!state.isCompleted(choice.stepId)) pending.add(choice)
            }
        }
        if (includeFeat && state.selectedFeat.isNotEmpty()) {
            val featData = FeatData.allFeats.find { it.id == state.selectedFeat }
            featData?.choiceRequest?.let { choice ->
                if (!state.isCompleted(choice.stepId)) pending.add(choice)
            }
        }
        return mergeAndSort(pending)
    }

    private fun tryTriggerSubSteps(state: CharacterCreationState): Boolean {
        val pending = calculatePendingSubSteps(state)
        if (pending.isEmpty()) return false
        state.pendingSubSteps.clear()
        state.pendingSubSteps.addAll(pending)
        state.currentSubStepIndex = 0
        val currentPending = pending[0]
        _subStepRequest.value = currentPending
        val filteredPool = filterSubStepPool(currentPending, state)
        _subStepPool.value = filteredPool
        return true
    }

    private fun resetSubStepState(state: CharacterCreationState) {
        state.pendingSubSteps.clear()
        state.currentSubStepIndex = 0
        state.completedSubSteps.clear()
        state.raceSubStepsCompleted = false
        state.classSubStepsCompleted = false
        state.backgroundSubStepsCompleted = false
        state.selectedCantrips.clear()
        state.completedCantrips.clear()
        state.selectedSpells.clear()
        state.completedSpells.clear()
        state.selectedSkills.clear()
        state.selectedTools.clear()
        state.selectedLanguages.clear()
        state.selectedManeuvers.clear()
        state.selectedFightingStyle = ""
        _subStepRequest.value = null
        _subStepPool.value = emptyList()
    }

    // ═══════════════════════════════════════════════════════════════
    // Sub-step selection (pool → SelectableItem list)
    // ═══════════════════════════════════════════════════════════════

    private fun resolveSubStepPool(request: ChoiceRequest): List<SelectableItem> {
        // The first pool entry, when present, names the class used to filter spell lists
        val filterClass = request.fromPool.firstOrNull().orEmpty()
        // Only a non-blank first pool entry counts as a filter. An empty fromPool, or a
        // blank first entry, leaves hasFilter false. The spell branches still pass filterClass
        // along with it.
        val hasFilter = !filterClass.isNullOrBlank()

        // Pool types not listed below fall to the else branch and yield an empty list rather than
        // an error. A caller has to treat an empty result as "nothing to pick".
        return when (request.poolType) {

            // Fighting styles are a fixed set and do not depend on fromPool or the class filter.
            // Each entry passes three positional arguments and no tags.
            PoolType.FIGHTING_STYLE -> listOf(
                SelectableItem("archery", "\u7bad\u672f", "\u8fdc\u7a0b\u6b66\u5668\u653b\u51fb\u68c0\u5b9a+2"),
                SelectableItem("defense", "\u9632\u5fa1", "\u7740\u7532\u65f6AC+1"),
                SelectableItem("dueling", "\u5bf9\u51b3", "\u5355\u624b\u6301\u6b66\u5668\u65f6\u4f24\u5bb3+2"),
                SelectableItem("great_weapon", "\u5de8\u6b66\u5668\u6218\u6597", "\u53cc\u624b\u6b66\u5668\u53ef\u91cd\u63b71-2\u7684\u4f24\u5bb3\u9ab0"),
                SelectableItem("protection", "\u4fdd\u62a4", "\u7528\u76fe\u724c\u65f6\u53ef\u7ed9\u8eab\u8fb9\u961f\u53cb\u65bd\u52a0\u52a3\u52bf"),
                SelectableItem("two_weapon", "\u53cc\u6b66\u5668\u6218\u6597", "\u53cc\u6301\u65f6\u526f\u624b\u4f24\u5bb3\u52a0\u5c5e\u6027\u8c03\u6574\u503c")
            )

            PoolType.SPELL_ANY -> {
                // Draws from the same level1Spells source as SPELL_LEVEL_1. The difference is that
                // the subtitle and the level tag are built from each spell's own level field
                // rather than a fixed label.
                val all = filterByClass(hasFilter, filterClass, SpellData.level1Spells)
                // Spells use their name as both id and display name, so two spells with the same
                // name in one source would produce duplicate ids.
                all.map { spell ->
                    SelectableItem(spell.name, spell.name,
                        "${spell.school.cnName}\u7cfb | ${spell.level}\u73af", spell.description,
                        extraTags = listOf(spell.school.cnName, "${spell.level}\u73af"))
                }
            }

            // Maneuvers repeat the name as the id, so the chosen value is the display string
            // itself. Every entry carries the same single tag, which matches its third argument.
            PoolType.MANEUVER -> listOf(
                SelectableItem("\u7cbe\u51c6\u6253\u51fb", "\u7cbe\u51c6\u6253\u51fb", "\u6218\u6280", "\u653b\u51fb\u68c0\u5b9a\u52a01d8\u7cbe\u51c6\u9ab0", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u7f34\u68b0\u653b\u51fb", "\u7f34\u68b0\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u529b\u91cf\u8c41\u514d\u5931\u8d25\u5219\u6b66\u5668\u6389\u843d", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u6270\u4e71\u653b\u51fb", "\u6270\u4e71\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u611f\u77e5\u8c41\u514d\u5931\u8d25\u5219\u4e0b\u56de\u5408\u5bf9\u5176\u76df\u53cb\u7684\u653b\u51fb\u6709\u4f18\u52bf", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u95ea\u907f\u6b65\u6cd5", "\u95ea\u907f\u6b65\u6cd5", "\u6218\u6280", "\u79bb\u5f00\u654c\u4eba\u89e6\u53ca\u8303\u56f4\u65f6\u52a01d8 AC", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u8be1\u8bc8\u653b\u51fb", "\u8be1\u8bc8\u653b\u51fb", "\u6218\u6280", "\u653b\u51fb\u65f6\u52a01d8\u7cbe\u51c6\u9ab0\uff0c\u547d\u4e2d\u540e\u52a0\u4f24\u5bb3", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u6050\u5413\u653b\u51fb", "\u6050\u5413\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u611f\u77e5\u8c41\u514d\u5931\u8d25\u5219\u6050\u614c", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u6a2a\u626b\u653b\u51fb", "\u6a2a\u626b\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u53ef\u7528\u540c\u4e00\u653b\u51fb\u5bf9\u76f8\u90bb\u654c\u4eba\u9020\u6210\u4f24\u5bb3", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u6307\u6325\u653b\u51fb", "\u6307\u6325\u653b\u51fb", "\u6218\u6280", "\u653e\u5f03\u4e00\u6b21\u653b\u51fb\u8ba9\u76df\u53cb\u7528\u53cd\u5e94\u653b\u51fb", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u53cd\u51fb", "\u53cd\u51fb", "\u6218\u6280", "\u654c\u4eba\u672a\u547d\u4e2d\u4f60\u540e\u53ef\u7528\u53cd\u5e94\u53cd\u51fb", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u6454\u7eca\u653b\u51fb", "\u6454\u7eca\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u529b\u91cf\u8c41\u514d\u5931\u8d25\u5219\u6454\u5012", extraTags = listOf("\u6218\u6280")),
                SelectableItem("\u63a8\u649e\u653b\u51fb", "\u63a8\u649e\u653b\u51fb", "\u6218\u6280", "\u547d\u4e2d\u540e\u76ee\u6807\u529b\u91cf\u8c41\u514d\u5931\u8d25\u5219\u88ab\u63a8\u8fdc15\u5c3a", extraTags = listOf("\u6218\u6280"))
            )

            PoolType.FEAT -> {
                // Includes every feat from FeatData with no prerequisite check. The prerequisites
                // are shown only as the subtitle, so filtering by eligibility is left to whoever
                // consumes the selection.
                FeatData.allFeats.map { feat ->
                    SelectableItem(id = feat.id, name = feat.name,
                        briefDescription = feat.prerequisites, detailDescription = feat.description)
                }
            }

            PoolType.SKILL -> {
                // Skill order follows the iteration order of skillNameMap.
                SkillData.skillNameMap.map { (skillId, cnName) ->
                    val abilityKey = SkillData.skillAbilityMap[skillId] ?: ""
                    // Maps the six ability keys to display labels. Any key outside these six,
                    // including the empty default, gets the fallback label from the else branch.
                    val abilityName = when (abilityKey) {
                        "strength" -> "\u529b\u91cf"; "dexterity" -> "\u654f\u6377"
                        "constitution" -> "\u4f53\u8d28"; "intelligence" -> "\u667a\u529b"
                        "wisdom" -> "\u611f\u77e5"; "charisma" -> "\u9b45\u529b"; else -> "\u4efb\u610f"
                    }
                    // The skill id is the display name, not the skillId key from SkillData.
                    // Anything matching a selection back to SkillData has to go through the name
                    // map in reverse.
                    SelectableItem(id = cnName, name = cnName,
                        briefDescription = "$abilityName($cnName)",
                        detailDescription = "\u5173\u8054\u5c5e\u6027\uff1a$abilityName\u3002${cnName}\u6280\u80fd\u7528\u4e8e\u89d2\u8272\u5728\u76f8\u5e94\u60c5\u5883\u4e0b\u8fdb\u884c\u80fd\u529b\u68c0\u5b9a\u3002",
                        extraTags = listOf(abilityName))
                }
            }

            // Languages are a fixed list of name and description pairs. Each name becomes the id,
            // the name and the single tag source, and all entries share one subtitle and one tag.
            PoolType.LANGUAGE -> {
                listOf(
                    "\u901a\u7528\u8bed" to "\u8d39\u4f26\u5927\u9646\u6700\u5e7f\u6cdb\u4f7f\u7528\u7684\u8bed\u8a00\uff0c\u51e0\u4e4e\u6240\u6709\u79cd\u65cf\u90fd\u61c2",
                    "\u7cbe\u7075\u8bed" to "\u7cbe\u7075\u65cf\u7684\u53e4\u8001\u8bed\u8a00\uff0c\u4f18\u7f8e\u6d41\u7545",
                    "\u77ee\u4eba\u8bed" to "\u77ee\u4eba\u65cf\u7684\u8bed\u8a00\uff0c\u7c97\u72b7\u6709\u529b",
                    "\u534a\u8eab\u4eba\u8bed" to "\u534a\u8eab\u4eba\u7684\u8bed\u8a00\uff0c\u6734\u5b9e\u7b80\u5355",
                    "\u9f99\u8bed" to "\u9f99\u65cf\u53ca\u5176\u540e\u88d4\u7684\u8bed\u8a00\uff0c\u53e4\u8001\u800c\u5f3a\u5927",
                    "\u5de8\u4eba\u8bed" to "\u5de8\u4eba\u7684\u8bed\u8a00\uff0c\u4f4e\u6c89\u6d2a\u4eae",
                    "\u4f8f\u5112\u8bed" to "\u4f8f\u5112\u65cf\u7684\u8bed\u8a00\uff0c\u8282\u594f\u660e\u5feb",
                    "\u5730\u7cbe\u8bed" to "\u5730\u7cbe\u548c\u72d7\u5934\u4eba\u5e38\u7528\u7684\u8bed\u8a00",
                    "\u517d\u4eba\u8bed" to "\u517d\u4eba\u548c\u534a\u517d\u4eba\u90e8\u843d\u7684\u8bed\u8a00",
                    "\u6df1\u6e0a\u8bed" to "\u6df1\u6e0a\u6076\u9b54\u4f7f\u7528\u7684\u90aa\u6076\u8bed\u8a00",
                    "\u5929\u754c\u8bed" to "\u5929\u754c\u751f\u7269\u4f7f\u7528\u7684\u795e\u5723\u8bed\u8a00",
                    "\u5730\u5e95\u901a\u7528\u8bed" to "\u5e7d\u6697\u5730\u57df\u7684\u901a\u7528\u8d38\u6613\u8bed\u8a00",
                    "\u6728\u65cf\u8bed" to "\u6811\u7cbe\u3001\u76ae\u514b\u7cbe\u7b49\u7cbe\u7c7b\u751f\u7269\u7684\u8bed\u8a00",
                    "\u539f\u521d\u8bed" to "\u5143\u7d20\u751f\u7269\u4f7f\u7528\u7684\u539f\u59cb\u8bed\u8a00"
                ).map { (name, desc) ->
                    SelectableItem(id = name, name = name, briefDescription = "\u8bed\u8a00",
                        detailDescription = desc, extraTags = listOf("\u8bed\u8a00"))
                }
            }

            // Tools follow the same name-as-id pattern as languages. Two land and water entries
            // differ only in the bracketed suffix, which keeps their ids distinct.
            PoolType.TOOL -> {
                listOf(
                    "\u76d7\u8d3c\u5de5\u5177" to "\u7528\u4e8e\u5f00\u9501\u3001\u89e3\u9664\u9677\u9631",
                    "\u8349\u836f\u5de5\u5177" to "\u7528\u4e8e\u8fa8\u8bc6\u836f\u8349\u3001\u5236\u4f5c\u836f\u6c34",
                    "\u5236\u6bd2\u5de5\u5177" to "\u7528\u4e8e\u5236\u9020\u6bd2\u836f",
                    "\u70bc\u91d1\u5de5\u5177" to "\u7528\u4e8e\u8fdb\u884c\u70bc\u91d1\u5b9e\u9a8c",
                    "\u70f9\u996a\u5de5\u5177" to "\u7528\u4e8e\u70f9\u996a\u7f8e\u98df",
                    "\u6728\u5320\u5de5\u5177" to "\u7528\u4e8e\u6728\u5de5\u5236\u4f5c",
                    "\u94c1\u5320\u5de5\u5177" to "\u7528\u4e8e\u91d1\u5c5e\u953b\u9020",
                    "\u76ae\u5320\u5de5\u5177" to "\u7528\u4e8e\u76ae\u9769\u52a0\u5de5",
                    "\u77f3\u5320\u5de5\u5177" to "\u7528\u4e8e\u77f3\u6599\u52a0\u5de5",
                    "\u73e0\u5b9d\u5de5\u5177" to "\u7528\u4e8e\u73e0\u5b9d\u9274\u5b9a\u548c\u52a0\u5de5",
                    "\u5236\u56fe\u5de5\u5177" to "\u7528\u4e8e\u7ed8\u5236\u5730\u56fe",
                    "\u5bfc\u822a\u5de5\u5177" to "\u7528\u4e8e\u822a\u6d77\u5b9a\u5411",
                    "\u8f7d\u5177(\u9646\u5730)" to "\u9a7e\u9a76\u9a6c\u8f66\u7b49\u9646\u5730\u4ea4\u901a\u5de5\u5177",
                    "\u8f7d\u5177(\u6c34\u4e0a)" to "\u9a7e\u9a76\u8239\u53ea\u7b49\u6c34\u4e0a\u4ea4\u901a\u5de5\u5177"
                ).map { (name, desc) ->
                    SelectableItem(id = name, name = name, briefDescription = "\u5de5\u5177",
                        detailDescription = desc, extraTags = listOf("\u5de5\u5177"))
                }
            }

            // Weapons use ASCII keys as ids and four positional arguments, with dice and damage
            // type third and properties with weight fourth. No tags are set, so tag-based grouping
            // in the UI gets nothing for these entries.
            PoolType.WEAPON -> listOf(
                SelectableItem("club", "\u68cd\u68d2", "1d4\u949d\u51fb", "\u8f7b\u578b\uff0c1-2\u78c5"),
                SelectableItem("dagger", "\u5315\u9996", "1d4\u7a7f\u523a", "\u8f7b\u578b\uff0c\u5a34\u719f\uff0c\u6295\u63b7\uff0820/60\uff09\uff0c1\u78c5"),
                SelectableItem("greatclub", "\u5de8\u68d2", "1d8\u949d\u51fb", "\u53cc\u624b\uff0c10\u78c5"),
                SelectableItem("handaxe", "\u624b\u65a7", "1d6\u6325\u780d", "\u8f7b\u578b\uff0c\u6295\u63b7\uff0820/60\uff09\uff0c2\u78c5"),
                SelectableItem("javelin", "\u6807\u67aa", "1d6\u7a7f\u523a", "\u6295\u63b7\uff0830/120\uff09\uff0c2\u78c5"),
                SelectableItem("light_hammer", "\u8f7b\u9524", "1d4\u949d\u51fb", "\u8f7b\u578b\uff0c\u6295\u63b7\uff0820/60\uff09\uff0c2\u78c5"),
                SelectableItem("mace", "\u786c\u5934\u9524", "1d6\u949d\u51fb", "4\u78c5"),
                SelectableItem("quarterstaff", "\u6728\u68cd", "1d6\u949d\u51fb", "\u4e24\u7528\uff081d8\uff09\uff0c4\u78c5"),
                SelectableItem("sickle", "\u9570\u5200", "1d4\u6325\u780d", "\u8f7b\u578b\uff0c2\u78c5"),
                SelectableItem("spear", "\u77db", "1d6\u7a7f\u523a", "\u6295\u63b7\uff0820/60\uff09\uff0c\u4e24\u7528\uff081d8\uff09\uff0c3\u78c5"),
                SelectableItem("crossbow_light", "\u8f7b\u5f29", "1d8\u7a7f\u523a", "\u5f39\u836f\uff0880/320\uff09\uff0c\u53cc\u5411\uff0c\u88c5\u586b\uff0c5\u78c5"),
                SelectableItem("dart", "\u98de\u9556", "1d4\u7a7f\u523a", "\u5a34\u719f\uff0c\u6295\u63b7\uff0820/60\uff09\uff0c0.25\u78c5"),
                SelectableItem("shortbow", "\u77ed\u5f13", "1d6\u7a7f\u523a", "\u5f39\u836f\uff0880/320\uff09\uff0c\u53cc\u624b\uff0c2\u78c5"),
                SelectableItem("sling", "\u6295\u77f3\u7d22", "1d4\u949d\u51fb", "\u5f39\u836f\uff0830/120\uff09\uff0c2\u78c5"),
                SelectableItem("battleaxe", "\u6218\u65a7", "1d8\u6325\u780d", "\u4e24\u7528\uff081d10\uff09\uff0c4\u78c5"),
                SelectableItem("flail", "\u8fde\u67b7", "1d8\u949d\u51fb", "2\u78c5"),
                SelectableItem("glaive", "\u5927\u780d\u5200", "1d10\u6325\u780d", "\u91cd\u578b\uff0c\u957f\u89e6\u53ca\uff0c\u53cc\u624b\uff0c6\u78c5"),
                SelectableItem("greataxe", "\u5de8\u65a7", "1d12\u6325\u780d", "\u91cd\u578b\uff0c\u53cc\u624b\uff0c7\u78c5"),
                SelectableItem("greatsword", "\u5de8\u5251", "2d6\u6325\u780d", "\u91cd\u578b\uff0c\u53cc\u624b\uff0c6\u78c5"),
                SelectableItem("halberd", "\u957f\u67aa", "1d10\u6325\u780d", "\u91cd\u578b\uff0c\u957f\u89e6\u53ca\uff0c\u53cc\u624b\uff0c6\u78c5"),
                SelectableItem("lance", "\u9a91\u67aa", "1d12\u7a7f\u523a", "\u957f\u89e6\u53ca\uff0c\u7279\u6b8a\uff0c6\u78c5"),
                SelectableItem("longsword", "\u957f\u5251", "1d8\u6325\u780d", "\u4e24\u7528\uff081d10\uff09\uff0c3\u78c5"),
                SelectableItem("maul", "\u5de8\u9524", "2d6\u949d\u51fb", "\u91cd\u578b\uff0c\u53cc\u624b\uff0c10\u78c5"),
                SelectableItem("morningstar", "\u9489\u5934\u9524", "1d8\u7a7f\u523a", "4\u78c5"),
                SelectableItem("pike", "\u957f\u77db", "1d10\u7a7f\u523a", "\u91cd\u578b\uff0c\u957f\u89e6\u53ca\uff0c\u53cc\u624b\uff0c18\u78c5"),
                SelectableItem("rapier", "\u523a\u5251", "1d8\u7a7f\u523a", "\u5a34\u719f\uff0c2\u78c5"),
                SelectableItem("scimitar", "\u5f2f\u5200", "1d6\u6325\u780d", "\u5a34\u719f\uff0c\u8f7b\u578b\uff0c2\u78c5"),
                SelectableItem("shortsword", "\u77ed\u5251", "1d6\u7a7f\u523a", "\u5a34\u719f\uff0c\u8f7b\u578b\uff0c2\u78c5"),
                SelectableItem("trident", "\u4e09\u53c9\u621f", "1d6\u7a7f\u523a", "\u6295\u63b7\uff0820/60\uff09\uff0c\u4e24\u7528\uff081d8\uff09\uff0c4\u78c5"),
                SelectableItem("war_pick", "\u6218\u9550", "1d8\u7a7f\u523a", "2\u78c5"),
                SelectableItem("warhammer", "\u6218\u9524", "1d8\u949d\u51fb", "\u4e24\u7528\uff081d10\uff09\uff0c2\u78c5"),
                SelectableItem("whip", "\u97ad", "1d4\u6325\u780d", "\u5a34\u719f\uff0c\u957f\u89e6\u53ca\uff0c3\u78c5"),
                SelectableItem("blowgun", "\u5439\u7bad", "1\u7a7f\u523a", "\u5f39\u836f\uff0825/100\uff09\uff0c\u88c5\u586b\uff0c1\u78c5"),
                SelectableItem("crossbow_hand", "\u624b\u5f29", "1d6\u7a7f\u523a", "\u5f39\u836f\uff0830/120\uff09\uff0c\u8f7b\u578b\uff0c\u88c5\u586b\uff0c3\u78c5"),
                SelectableItem("crossbow_heavy", "\u91cd\u5f29", "1d10\u7a7f\u523a", "\u5f39\u836f\uff08100/400\uff09\uff0c\u91cd\u578b\uff0c\u53cc\u624b\uff0c\u88c5\u586b\uff0c18\u78c5"),
                SelectableItem("longbow", "\u957f\u5f13", "1d8\u7a7f\u523a", "\u5f39\u836f\uff08150/600\uff09\uff0c\u91cd\u578b\uff0c\u53cc\u624b\uff0c2\u78c5"),
                SelectableItem("net", "\u6355\u7f51", "\u2014\u7279\u6b8a", "\u6295\u63b7\uff085/15\uff09\uff0c\u7279\u6b8a\uff0c3\u78c5")
            )

            // Armor entries carry the AC formula as the third argument. A bracketed cap on the Dex
            // bonus appears only for the middle group, and the last group lists a flat AC. The
            // shield's entry is an AC bonus rather than a base value.
            PoolType.ARMOR -> listOf(
                SelectableItem("padded", "\u539a\u5e03\u7532", "AC 11+Dex", "\u8f7b\u578b\uff0c8\u78c5\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("leather", "\u76ae\u7532", "AC 11+Dex", "\u8f7b\u578b\uff0c10\u78c5"),
                SelectableItem("studded_leather", "\u9489\u76ae\u7532", "AC 12+Dex", "\u8f7b\u578b\uff0c13\u78c5"),
                SelectableItem("hide", "\u517d\u76ae\u7532", "AC 12+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c12\u78c5"),
                SelectableItem("chain_shirt", "\u94fe\u7532\u886b", "AC 13+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c20\u78c5"),
                SelectableItem("scale_mail", "\u9cde\u7532", "AC 14+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c45\u78c5\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("breastplate", "\u80f8\u7532", "AC 14+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c20\u78c5"),
                SelectableItem("half_plate", "\u534a\u8eab\u7532", "AC 15+Dex(\u6700\u59272)", "\u4e2d\u578b\uff0c40\u78c5\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("ring_mail", "\u73af\u7532", "AC 14", "\u91cd\u578b\uff0c40\u78c5\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("chain_mail", "\u94fe\u7532", "AC 16", "\u91cd\u578b\uff0c55\u78c5\uff0c\u529b\u91cf13\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("splint", "\u677f\u6761\u7532", "AC 17", "\u91cd\u578b\uff0c60\u78c5\uff0c\u529b\u91cf15\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("plate", "\u5168\u8eab\u7532", "AC 18", "\u91cd\u578b\uff0c65\u78c5\uff0c\u529b\u91cf15\uff0c\u9690\u533f\u52a3\u52bf"),
                SelectableItem("shield", "\u76fe\u724c", "AC +2", "6\u78c5")
            )

            // The cantrip subtitle ends with the casting time rather than a level label, and
            // cantrips carry only the school tag.
            PoolType.CANTRIP -> {
                val all = filterByClass(hasFilter, filterClass, SpellData.cantrips)
                all.map { spell ->
                    SelectableItem(id = spell.name, name = spell.name,
                        briefDescription = "${spell.school.cnName}系 | ${spell.castingTime}",
                        detailDescription = spell.description, extraTags = listOf(spell.school.cnName))
                }
            }

            // Uses a fixed level label instead of reading spell.level, so a level 1 entry stays
            // labelled as level 1 even if its own level field says otherwise.
            PoolType.SPELL_LEVEL_1 -> {
                val spells = filterByClass(hasFilter, filterClass, SpellData.level1Spells)
                spells.map { spell ->
                    SelectableItem(id = spell.name, name = spell.name,
                        briefDescription = "${spell.school.cnName}系 | 1环",
                        detailDescription = spell.description,
                        extraTags = listOf(spell.school.cnName, "1环"))
                }
            }

            // Same shape as the level 1 branch, but reads from level2Spells and uses the fixed
            // level 2 label and tag.
            PoolType.SPELL_LEVEL_2 -> {
                val allSpells = filterByClass(hasFilter, filterClass, SpellData.level2Spells)
                allSpells.map { spell ->
                    SelectableItem(id = spell.name,
                        name = spell.name,
                        briefDescription = "${spell.school.cnName}系 | 2环",
                        detailDescription = spell.description,
                        extraTags = listOf(spell.school.cnName, "2环"))
                }
            }

            // Same shape again, reading from level3Spells with the fixed level 3 label and tag.
            PoolType.SPELL_LEVEL_3 -> {
                val allSpells = filterByClass(hasFilter, filterClass, SpellData.level3Spells)
                allSpells.map { spell ->
                    SelectableItem(id = spell.name,
                        name = spell.name,
                        briefDescription = "${spell.school.cnName}系 | 3环",
                        detailDescription = spell.description,
                        extraTags = listOf(spell.school.cnName, "3环"))
                }
            }

            else -> emptyList()
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    /** Filters spells by class if [filterByClass] is true, with fallback to unfiltered. */
    private fun filterByClass(
        filterByClass: Boolean,
        selectedClass: String,
        spells: List<Spell>,
    ): List<Spell> {
        if (!filterByClass) return spells
        val filtered = spells.filter { selectedClass in it.classes }
        // If no spell lists the class, the whole list is returned rather than an empty pool.
        return filtered.ifEmpty { spells } // fallback if no match
    }

    /**
     * Merges race auto-grants into the spellcasting JSON.
     */
    private fun applyAutoGrantsToSpellcasting(
        spellcastingJson: String,
        state: CharacterCreationState,
    ): String {
        val raceData = RaceData.getRaceByName(state.selectedRace) ?: return spellcastingJson
        val autoGrants = raceData.traits
            .flatMap { it.autoGrants }
        if (autoGrants.isEmpty()) return spellcastingJson
        // Blank JSON is returned unchanged, so race grants are not added for a character without
        // spellcasting data.
        if (spellcastingJson.isBlank()) return spellcastingJson

        // Any parse or serialize failure logs and returns the input unchanged.
        return try {
            val gson = Gson()
            val data = gson.fromJson(spellcastingJson, SpellcastingData::class.java)
                ?: return spellcastingJson

            val newCantrips = data.cantrips.toMutableList()
            // The lists are copied to mutable ones so the parsed data is not changed before
            // copy().
            val newSpellsKnown = data.spellsKnown
                .mapValues { (_, v) -> v.toMutableList() }
                .toMutableMap()

            for (grant in autoGrants) {
                when (grant) {
                    is AutoGrant.Cantrip -> {
                        if (!newCantrips.contains(grant.spellName)) {
                            newCantrips.add(grant.spellName)
                        }
                    }
                    is AutoGrant.Spell -> {
                        // Known spells are keyed by level as text, e.g. level 1 goes under "1".
                        val levelKey = grant.level.toString()
                        val levelList = newSpellsKnown.getOrPut(levelKey) { mutableListOf() }
                        // Spells already known are skipped, so applying the same grant twice adds
                        // nothing.
                        if (!levelList.contains(grant.spellName)) {
                            levelList.add(grant.spellName)
                        }
                    }
                    else -> {}
                }
            }

            gson.toJson(data.copy(
                cantrips = newCantrips,
                spellsKnown = newSpellsKnown,
            ))
        } catch (e: Exception) {
            Log.e(TAG, "applyAutoGrantsToSpellcasting error", e)
            spellcastingJson
        }
    }

    /**
     * Merges user-selected sub-step items (cantrips, spells) into the
     * spellcasting JSON.
     */
    private fun applyUserSubStepSelections(
        spellcastingJson: String,
        state: CharacterCreationState,
    ): String {
        // Merge completed (from earlier sub-steps) + currently selected
        val allCantrips = state.completedCantrips + state.selectedCantrips
        // True even when the maps hold only empty lists, in which case the JSON is still rewritten
        // with nothing added.
        val allSpellsFlat = state.completedSpells.isNotEmpty() || state.selectedSpells.isNotEmpty()
        if (allCantrips.isEmpty() && !allSpellsFlat) return spellcastingJson

        val gson = Gson()
        // Unlike the auto-grant merge, blank JSON starts from empty data so user picks are still
        // written. Malformed JSON is not caught here.
        val data: SpellcastingData = if (spellcastingJson.isNotBlank()) {
            gson.fromJson(spellcastingJson, SpellcastingData::class.java)
                ?: emptySpellcastingData()
        } else {
            emptySpellcastingData()
        }
        val existingCantrips = data.cantrips.toMutableList()
        for (c in allCantrips) {
            if (c !in existingCantrips) existingCantrips.add(c)
        }
        // Merge sub-step selected spells with existing known spells
        val newSpellsKnown = data.spellsKnown
            .mapValues { (_, v) -> v.toMutableList() }
            .toMutableMap()

        // Earlier sub-steps go in first, so their order comes before the current picks; duplicates
        // are skipped.
        for ((level, spells) in state.completedSpells) {
            val key = level.toString()
            val list = newSpellsKnown.getOrPut(key) { mutableListOf() }
            for (s in spells) {
                if (s !in list) list.add(s)
            }
        }
        for ((level, spells) in state.selectedSpells) {
            val key = level.toString()
            val list = newSpellsKnown.getOrPut(key) { mutableListOf() }
            for (s in spells) {
                if (s !in list) list.add(s)
            }
        }
        return gson.toJson(data.copy(
            cantrips = existingCantrips,
            spellsKnown = newSpellsKnown,
        ))
    }

    /** Returns an empty SpellcastingData with appropriate defaults. */
    private fun emptySpellcastingData(): SpellcastingData {
        // Arguments are positional and must follow the SpellcastingData constructor order.
        return SpellcastingData(
            null,
            null,
            null,
            null,
            emptyList(),
            emptyMap(),
            emptyMap(),
            emptyMap(),
        )
    }

    fun onToggleSubItem(stepId: String, itemId: String) {
        val request = _subStepRequest.value ?: return

        when (request.poolType) {
            PoolType.CANTRIP -> {
                // Tapping a picked item unpicks it. A new item is added only while below
                // request.count, so with count 2 and two picked, a third tap does nothing.
                if (creationState.selectedCantrips.contains(itemId)) creationState.selectedCantrips.remove(itemId)
                else if (creationState.selectedCantrips.size < request.count) creationState.selectedCantrips.add(itemId)
            }
            PoolType.SPELL_LEVEL_1, PoolType.SPELL_LEVEL_2, PoolType.SPELL_LEVEL_3 -> {
                // The else branch is never reached, because the outer branch only admits the three
                // spell levels.
                val level = when (request.poolType) {
                    PoolType.SPELL_LEVEL_1 -> 1
                    PoolType.SPELL_LEVEL_2 -> 2
                    PoolType.SPELL_LEVEL_3 -> 3
                    else -> 1
                }
                val levelList = creationState.selectedSpells.getOrPut(level) { mutableListOf() }
                if (levelList.contains(itemId)) levelList.remove(itemId)
                else if (levelList.size < request.count) levelList.add(itemId)
            }
            PoolType.LANGUAGE -> {
                if (creationState.selectedLanguages.contains(itemId)) creationState.selectedLanguages.remove(itemId)
                else if (creationState.selectedLanguages.size < request.count) creationState.selectedLanguages.add(itemId)
            }
            PoolType.SKILL -> {
                if (creationState.selectedSkills.contains(itemId)) creationState.selectedSkills.remove(itemId)
                else if (creationState.selectedSkills.size < request.count) creationState.selectedSkills.add(itemId)
            }
            PoolType.TOOL -> {
                if (creationState.selectedTools.contains(itemId)) creationState.selectedTools.remove(itemId)
                else if (creationState.selectedTools.size < request.count) creationState.selectedTools.add(itemId)
            }
            PoolType.FEAT -> {
                // Single choice with no count check: picking another replaces it, and tapping the
                // same one clears it to an empty string.
                if (creationState.selectedFeat == itemId) creationState.selectedFeat = ""
                else creationState.selectedFeat = itemId
            }
            PoolType.FIGHTING_STYLE -> {
                if (creationState.selectedFightingStyle == itemId) creationState.selectedFightingStyle = ""
                else creationState.selectedFightingStyle = itemId
            }
            PoolType.MANEUVER -> {
                if (creationState.selectedManeuvers.contains(itemId)) creationState.selectedManeuvers.remove(itemId)
                else if (creationState.selectedManeuvers.size < request.count) creationState.selectedManeuvers.add(itemId)
            }
            else -> {}
        }
    }

    /**
     * Selections are moved before the index is bumped, because moveSelectionsToCompleted needs the
     * request of the step being confirmed. Once the index passes the last pending sub-step, the
     * request and pool are cleared and the main step advances.
     */
    fun onConfirmSubStep(stepId: String): List<Message> {
        val request = _subStepRequest.value
        moveSelectionsToCompleted(request, creationState)
        creationState.completedSubSteps.add(stepId)
        creationState.currentSubStepIndex++

        return if (creationState.currentSubStepIndex < creationState.pendingSubSteps.size) {
            val nextRequest = creationState.pendingSubSteps[creationState.currentSubStepIndex]
            _subStepRequest.value = nextRequest
            _subStepPool.value = filterSubStepPool(nextRequest, creationState)
            emptyList()
        } else {
            _subStepRequest.value = null
            _subStepPool.value = emptyList()
            createCharacterAndAdvance()
        }
    }

    /**
     * Skipping behaves like confirming, so anything already ticked in this sub-step is still kept.
     */
    fun onSkipSubStep(stepId: String): List<Message> {
        val request = _subStepRequest.value
        moveSelectionsToCompleted(request, creationState)
        creationState.completedSubSteps.add(stepId)
        creationState.currentSubStepIndex++

        return if (creationState.currentSubStepIndex < creationState.pendingSubSteps.size) {
            val nextRequest = creationState.pendingSubSteps[creationState.currentSubStepIndex]
            _subStepRequest.value = nextRequest
            _subStepPool.value = filterSubStepPool(nextRequest, creationState)
            emptyList()
        } else {
            _subStepRequest.value = null
            _subStepPool.value = emptyList()
            createCharacterAndAdvance()
        }
    }

    /**
     * Moves the current sub-step's selected items into [CharacterCreationState.completed*]
     * so they survive into the next sub-step item.
     */
    private fun moveSelectionsToCompleted(
        request: ChoiceRequest?,
        state: CharacterCreationState,
    ) {
        // Only cantrip and spell pools are moved. Languages, skills, tools, feat, style and
        // maneuvers stay in their selected fields across sub-steps.
        if (request == null) return
        when (request.poolType) {
            PoolType.CANTRIP -> {
                state.completedCantrips.addAll(state.selectedCantrips)
                state.selectedCantrips.clear()
            }
            PoolType.SPELL_LEVEL_1 -> {
                // An entry for the level is created even when nothing was picked, so
                // completedSpells can hold empty lists.
                val list = state.completedSpells.getOrPut(1) { mutableListOf() }
                list.addAll(state.selectedSpells[1] ?: emptyList())
                // Cleared so a later sub-step of the same level starts with no picks and a fresh
                // count.
                state.selectedSpells.remove(1)
            }
            PoolType.SPELL_LEVEL_2 -> {
                val list = state.completedSpells.getOrPut(2) { mutableListOf() }
                list.addAll(state.selectedSpells[2] ?: emptyList())
                state.selectedSpells.remove(2)
            }
            PoolType.SPELL_LEVEL_3 -> {
                val list = state.completedSpells.getOrPut(3) { mutableListOf() }
                list.addAll(state.selectedSpells[3] ?: emptyList())
                state.selectedSpells.remove(3)
            }
            else -> {}
        }
    }

    /** Returns the currently selected cantrips for the active sub-step. */
    fun getSelectedCantripsForCurrentSubStep(): List<String> =
        creationState.selectedCantrips.toList()

    /** Returns the currently selected spells for a given level. */
    fun getSelectedSpellsForCurrentSubStep(level: Int): List<String> =
        creationState.selectedSpells[level]?.toList() ?: emptyList()

    /** Returns the currently selected skills for the active sub-step. */
    fun getSelectedSkillsForCurrentSubStep(): List<String> =
        creationState.selectedSkills.toList()

    /** Returns the currently selected languages for the active sub-step. */
    fun getSelectedLanguagesForCurrentSubStep(): List<String> =
        creationState.selectedLanguages.toList()

    /** Returns the currently selected tools for the active sub-step. */
    fun getSelectedToolsForCurrentSubStep(): List<String> =
        creationState.selectedTools.toList()

    /** Returns the currently selected feat ID for the active sub-step. */
    fun getSelectedFeatForCurrentSubStep(): String =
        creationState.selectedFeat

    /** Returns the currently selected fighting style ID for the active sub-step. */
    fun getSelectedFightingStyleForCurrentSubStep(): String =
        creationState.selectedFightingStyle

    /** Returns the currently selected maneuver IDs for the active sub-step. */
    fun getSelectedManeuversForCurrentSubStep(): List<String> =
        creationState.selectedManeuvers.toList()

    /**
     * Advances to the next creation step; on failure logs the error and returns no messages.
     */
    private fun createCharacterAndAdvance(): List<Message> {
        // Any exception is logged and yields the same empty list as success, so callers cannot
        // tell the two apart.
        return try {
            val keyDollId = if (currentDollId.isEmpty()) "" else currentDollId

            advanceToNextMainStep(creationState, keyDollId)
        } catch (e: Exception) {
            Log.e(TAG, "createCharacterAndAdvance error", e)
            emptyList()
        }
    }

    /**
     * Moves to the next main creation step. After the last one, switches to the preview
     * and builds the character from the choices in [state].
     */
    private fun advanceToNextMainStep(
        state: CharacterCreationState,
        dollId: String,
    ): List<Message> {
        // Requires a creation step to be set; a null here throws, and createCharacterAndAdvance
        // catches it and logs it.
        val currentStep = _creationStep.value!!
        val nextStep = getNextMainStep(currentStep)

        if (nextStep == null) {
            // The step switches to preview before the build. If the build throws, the step stays
            // at preview and _playerCharacter keeps its previous value.
            _creationStep.value = CharacterCreationStep.CHARACTER_PREVIEW

            // A blank name falls back to a fixed default name.
            val finalName = state.characterName.ifEmpty { "冒险者" }
            val effectiveCharacter = buildCharacterFromChoices(
                finalName, state.selectedRace, state.selectedClass, state.selectedBackground
            )
            _playerCharacter.value = effectiveCharacter
        } else {
            _creationStep.value = nextStep
        }
        // Both branches return no messages; progress is published only through the state flows.
        return emptyList()
    }

    /**
     * 快速开始流程：自动执行全部步骤
     */
    private suspend fun quickStartToConfirmation(dollId: String): List<Message> {
        val messages = mutableListOf<Message>()

        creationState.parsedStoryPreference = (
            DndAiService.ParsedPreferenceResult(
                "史诗奇幻",
                "成为传奇英雄",
                "冒险与挑战",
                listOf("魔法", "怪物", "宝藏", "地下城"),
                "经典英雄冒险",
                true,
                ""
            )
        )

        val character = generateRandomCharacter()
        // Returns before anything is stored or the step changes. The story preference set above
        // stays in creationState.
        if (character == null) {
            messages.add(createNarrationMessage(dollId, "创建角色时出错，请重试。", MessageSubtype.SYSTEM_INFO))
            return messages
        }
        // Mirrors the manual creation choices so later steps read creationState the same way. A
        // null background falls back to a fixed default.
        creationState.characterName = character.name
        creationState.selectedRace = character.race
        creationState.selectedClass = character.characterClass
        creationState.selectedBackground = character.background ?: "平民英雄"
        creationState.creationMethod = "random"
        _playerCharacter.value = character
        creationState.dollRole = "partner"

        val dollCharacter = generateRandomDollCharacter()
        creationState.dollCharacterRace = dollCharacter.race
        creationState.dollCharacterClass = dollCharacter.characterClass
        creationState.dollCharacterName = dollCharacter.name
        _dollCharacterName.value = dollCharacter.name

        creationState.storyGoal = StoryGoal("探索世界", listOf("获得财富", "提升实力"), emptyList())

        val story = DndStory(
            dollId = dollId,
            userId = "",
            dollRole = DollRole.PARTNER.value,
            title = "${character.name}的故事",
            storyScript = null,
            currentChapter = "序章：冒险的开始",
            storyState = "{}",
            worldBibleJson = null,
            storyArcJson = """{"chapter":"序章","title":"冒险的开始","summary":"英雄踏上冒险之旅"}""",
            gameTimeSeconds = 0L,
            playerGoal = creationState.storyGoal.primaryGoal,
            playerGoalType = "custom",
            isActive = false
        )
        // The story is stored first so both characters can be saved with its id.
        storyRepository.createStory(story)
        _currentStory.value = story

        val characterWithStoryId = character.copy(storyId = story.id).also { characterRepository.createCharacter(it) }
        val dollCharacterWithStoryId = dollCharacter.copy(storyId = story.id).also { characterRepository.createCharacter(it) }
        _dollCharacter.value = dollCharacterWithStoryId

        // Auto-assign NPC avatar for player character
        val playerNpcAvatar = characterWithStoryId.avatarUrl ?: npcAvatarService.getOrAssignAvatar(
            characterWithStoryId.name,
            buildNpcDescriptionForAvatar(
                race = characterWithStoryId.race,
                gender = creationState.selectedGender,
                title = characterWithStoryId.characterClass
            ),
            characterWithStoryId.race
        )
        // Only a null avatarUrl triggers assignment here. A blank one is kept, unlike the doll
        // branch below, which treats blank as absent.
        _playerNpcAvatarUrl.value = playerNpcAvatar

        // Auto-assign NPC avatar for doll character — prefer the character's own avatar, then the doll's avatar
        val dollEntity = dollRepository.getDollByIdSync(story.dollId)
        // Blank values count as absent at each level, so an empty avatar string falls through to
        // the next source.
        val dollNpcAvatar = if (!dollCharacterWithStoryId.avatarUrl.isNullOrBlank()) {
            dollCharacterWithStoryId.avatarUrl
        } else if (dollEntity?.avatar?.isNotBlank() == true) {
            dollEntity.avatar
        } else {
            npcAvatarService.getOrAssignAvatar(
                dollCharacterWithStoryId.name,
                buildNpcDescriptionForAvatar(
                    race = dollCharacterWithStoryId.race,
                    gender = creationState.selectedGender,
                    title = dollCharacterWithStoryId.characterClass
                ),
                dollCharacterWithStoryId.race
            )
        }
        // Both avatar descriptions use creationState.selectedGender, which this method never sets,
        // so player and partner share whatever value is already there.
        _dollNpcAvatarUrl.value = dollNpcAvatar

        messages.add(createNarrationMessage(dollId, buildString {
            appendLine("🚀 快速开始！")
            appendLine()
            appendLine("📌 你的角色: ${character.name} (${character.race} ${character.characterClass})")
            appendLine("🐗 你的伙伴: ${dollCharacter.name} (${dollCharacter.race} ${dollCharacter.characterClass})")
            appendLine()
            appendLine("已为你创建角色和伙伴，准备开始冒险！")
        }, MessageSubtype.SYSTEM_INFO))

        // Nothing is emitted here; all messages are returned together at the end, so this pause
        // delays the whole result rather than spacing the messages apart.
        delay(500)
        // Jumps straight to CONFIRM_START and skips every step in between, because all creation
        // choices were already filled in above.
        _creationStep.value = CharacterCreationStep.CONFIRM_START
        messages.add(createFinalConfirmationMessage(dollId, character))

        return messages
    }

    // ===== 核心业务 - 生成正常AI响应 =====

    private suspend fun generateAiResponse(userInput: String, dollId: String): Pair<Message, Message?> {
        return try {
            // Without a story or a player character the call fails and the error message below is
            // returned.
            val story = requireNotNull(_currentStory.value) { "没有进行中的故事" }
            val player = requireNotNull(_playerCharacter.value) { "没有玩家角色" }
            val npcs = characterRepository.getCharactersByStory(story.id)
            // This keeps the player out of the NPC list.
            val otherNpcs = npcs.filter { it.id != player.id }
            val role = DmPromptBuilder.DmRole.HOST
            val mainGoal = goalSystem.getMainGoal()?.let { listOf(it) } ?: emptyList()

            val conversationMessages = buildConversationMessages()

            // The reminder starts only above 30 gold, so at 31 or more. At 30 or less it is an
            // empty string and adds nothing to the user input.
            val narrativeGoldReminder = if (narrativeGoldGained > 30) {
                "\n[系统提醒] 本场游戏中，玩家已通过非战斗方式累计获得${narrativeGoldGained}金币。请合理限制玩家通过非战斗方式获取金币的行为，不要让玩家无限刷金币。合理的方式包括：地上已经没有金币可捡、NPC不愿意再给、金币已经被捡完了等。\n"
            } else {
                ""
            }

            val response = dndAiService.generateDmResponse(
                dmName = "主持人",
                story = story,
                character = player,
                partyMembers = otherNpcs,
                goals = mainGoal,
                userInput = userInput + narrativeGoldReminder,
                role = role,
                conversationMessages = conversationMessages
            )
            response
        } catch (e: InsufficientCreditsException) {
            Pair(
                createNarrationMessage(
                    dollId,
                    "INSUFFICIENT_VCOIN_MARKER",
                    com.galderen.ai.data.local.entity.MessageSubtype.SYSTEM_INFO
                ),
                null
            )
        } catch (e: Exception) {
            Pair(
                createNarrationMessage(
                    dollId,
                    "生成响应时出错，请重试。",
                    com.galderen.ai.data.local.entity.MessageSubtype.ERROR
                ),
                null
            )
        }
    }

    /**
     * 检查AI回复中是否有属性检定请求
     */
    suspend fun handleCheckRequestIfNeeded(
        aiMessage: Message,
        dollId: String
    ): List<Message>? {
        val metadataJson = aiMessage.metadataJson ?: return null

        return try {
            val json = JSONObject(metadataJson)
            
            // Clear first so that checks still queued from an earlier message are never processed
            // with this one's.
            checkQueueManager.clear()

            val checksToAdd = mutableListOf<PendingCheck>()

            // 优先读取多项检定数组，否则回退到单个检定请求
            val checkRequests = json.optJSONArray("checkRequests")
            // An empty "checkRequests" array counts as absent, so the single "checkRequest" object
            // is used instead.
            if (checkRequests != null && checkRequests.length() > 0) {
                for (j in 0 until checkRequests.length()) {
                    val req = checkRequests.optJSONObject(j)
                    // Entries that are not objects are skipped, but order keeps the original index
                    // j, so orders can have gaps.
                    if (req != null) {
                        checksToAdd.add(parseCheckRequest(req, j))
                    }
                }
            } else {
                val checkRequestObj = json.optJSONObject("checkRequest")
                if (checkRequestObj != null) {
                    checksToAdd.add(parseCheckRequest(checkRequestObj, 0))
                }
            }

            // No usable request means no check, and the caller gets null.
            if (checksToAdd.isEmpty()) return null

            checkQueueManager.addChecks(checksToAdd)
            // Without a player character there is nothing to roll against, so the result is null.
            val player = _playerCharacter.value ?: return null

            val allChecks = checkQueueManager.getAllChecks()
            val (batchResult, sceneDescription) = checkProcessor.processChecksWithAi(
                allChecks,
                player,
                currentActionTimestamp,
                emptyCb,
                followUp(this, allChecks, player),
                skipDescription
            )

            // Empty the queue again so the next message starts with no leftover checks.
            checkQueueManager.clear()

            val feedback = batchResult.toFeedbackString()

            val resultMessages = mutableListOf<Message>()
            
            // This keeps the text between "[检定反馈：" and the first "]". If the marker is missing,
            // the whole feedback is kept up to its first "]".
            val resultMessage = createNarrationMessage(
                dollId, "🎲 ${feedback.substringAfter("[检定反馈：").substringBefore("]")}",
                com.galderen.ai.data.local.entity.MessageSubtype.DICE_ROLL
            )
            resultMessages.add(resultMessage)
            
            val sceneMessage = createNarrationMessage(
                dollId, sceneDescription,
                com.galderen.ai.data.local.entity.MessageSubtype.SCENE_DESCRIPTION
            )
            resultMessages.add(sceneMessage)

            // On success there are always two messages: the dice roll first, then the scene.
            resultMessages
        } catch (e: Exception) {
            Log.e("DndChatHandler", "处理检定请求失败", e)
            null
        }
    }

    private fun parseCheckRequest(req: JSONObject, order: Int): PendingCheck {
        // Missing fields get defaults, for example dc 15 and ability "未知".
        return PendingCheck(
            type = req.optString("type", "检定"),
            ability = req.optString("ability", "未知"),
            dc = req.optInt("dc", 15),
            description = req.optString("description", ""),
            order = order,
            advantage = req.optBoolean("advantage", false),
            disadvantage = req.optBoolean("disadvantage", false),
            targetName = req.optString("target", "")
        )
    }

    /**
     * 为NPC构建形象描述（根据种族/性别/头衔）
     */
    private fun buildNpcDescriptionForAvatar(race: String, gender: String, title: String): String {
        val parts = mutableListOf<String>()
        if (race.isNotBlank()) parts.add(race)
        if (gender.isNotBlank()) {
            val genderDesc = when (gender) {
                "男" -> "男性"
                "女" -> "女性"
                else -> gender
            }
            parts.add(genderDesc)
        }
        if (title.isNotBlank()) parts.add(title)
        // Blank parts are skipped. ("精灵", "女", "") gives "精灵 女性", and all blank gives "".
        return parts.joinToString(" ")
    }

    /** 构建结构化的对话历史列表 */
    private suspend fun buildConversationMessages(): List<ChatMessage> {
        // Any failure gives an empty list, so callers cannot tell an error apart from a story with
        // no messages.
        return try {
            val story = _currentStory.value ?: return emptyList()
            // Only the 20 most recent messages are read, already in time order (oldest first).
            val chronological = messageRepository.getRecentMessagesByDollId(story.dollId, 20)
            if (chronological.isEmpty()) return emptyList()
            // 计算助手消息总数，用于判断近期/远期
            val totalAssistantMessages = chronological.count { !it.isUser }
            var assistantIndex = 0
            chronological.map { msg ->
                // 远期助手消息只保留前 150 字符
                // 近期 8 条助手消息保持完整
                val content = if (!msg.isUser) {
                    // The index is bumped before the check, so the last 8 assistant messages stay
                    // whole. With 10 of them, the 1st and 2nd are cut to 150 characters and the
                    // 3rd to 10th are kept (10 - 3 = 7 < 8).
                    assistantIndex++
                    if (totalAssistantMessages - assistantIndex < 8) msg.content
                    else msg.content.take(150)
                } else {
                    msg.content
                }
                ChatMessage(
                    role = if (msg.isUser) "user" else "assistant",
                    content = content
                )
            }
        } catch (e: Exception) {
            Log.w("DndChatHandler", "构建对话历史失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 构建近期事件文本，无消息或出错时退回故事主线
     */
    private suspend fun buildRecentHistory(): String {
        val story = _currentStory.value ?: return ""
        return try {
            // At most 12 messages are used, each cut to 300 characters.
            val recentMessages = messageRepository.getRecentMessagesByDollId(story.dollId, 12)
            if (recentMessages.isNotEmpty()) {
                buildString {
                    appendLine("## 近期事件（最近${recentMessages.size}条）")
                    recentMessages.forEach { msg ->
                        val role = if (msg.isUser) "玩家" else "AI"
                        appendLine("- [$role] ${msg.content.take(300)}")
                    }
                }
            } else {
                // With no messages, the story arc JSON is used instead, or an empty string if the
                // story has none.
                story.storyArcJson ?: ""
            }
        } catch (e: Exception) {
            story.storyArcJson ?: ""
        }
    }

    // ============== 角色预览信息 ==============

    /**
     * 获取角色创建中的预览信息
     */
    fun getCharacterPreviewInfo(): CharacterPreviewInfo? {
        if (_creationStep.value == null) return null
        val raceData = RaceData.getRaceByName(creationState.selectedRace)
        val classData = ClassData.getClassByName(creationState.selectedClass)

        // This is the ability modifier, (score - 10) / 2 rounded down. A missing score counts as
        // 10. For example, 14 gives +2 and 9 gives -1.
        val dexMod = DiceService.getAbilityModifier(creationState.abilityScores["dexterity"] ?: 10)
        val conMod = DiceService.getAbilityModifier(creationState.abilityScores["constitution"] ?: 10)
        val initiative = 10 + dexMod
        val baseHp = classData?.hitDie ?: 8
        // This is the class hit die plus the CON modifier, with 8 used when the class is unknown.
        // For example, a hit die of 10 with CON 14 gives 12.
        val previewVal = baseHp + conMod

        // A blank or unknown feat id leaves feat null. The feat-active flag then defaults to true.
        val feat = if (creationState.selectedFeat.isNotBlank()) {
            FeatData.allFeats.find { it.id == creationState.selectedFeat }
        } else null

        val mpSpData = MpSpCalculator.calculate(
            creationState.selectedClass, 1,
            DiceService.getAbilityModifier(creationState.abilityScores["charisma"] ?: 10),
            creationState.selectedManeuvers.size
        )

        // The arguments are positional, so their order must match the CharacterPreviewInfo
        // constructor.
        val preview = CharacterPreviewInfo(
            creationState.characterName,
            creationState.selectedRace,
            creationState.selectedClass,
            creationState.selectedBackground,
            creationState.selectedGender,
            creationState.selectedAge,
            creationState.abilityScores["strength"] ?: 10,
            creationState.abilityScores["dexterity"] ?: 10,
            creationState.abilityScores["constitution"] ?: 10,
            creationState.abilityScores["intelligence"] ?: 10,
            creationState.abilityScores["wisdom"] ?: 10,
            creationState.abilityScores["charisma"] ?: 10,
            creationState.remainingPoints,
            getSkillProficienciesForPreview(),
            // 最低 1 HP，防止负 CON 导致 maxHp<1
            maxOf(1, previewVal),
            initiative,
            2,
            raceData?.traits?.take(3)?.map { PreviewFeature(it.name, it.description) } ?: emptyList(),
            classData?.classFeatures?.filter { it.level == 1 }?.map { PreviewFeature(it.name, it.description) } ?: emptyList(),
            feat?.id,
            feat?.name,
            feat?.let { creationState.isFeatActiveForCurrentAttributes(it) } ?: true,
            feat?.description,
            feat?.benefits ?: emptyList(),
            feat?.prerequisites,
            mpSpData.mpMax,
            mpSpData.mpMax,
            mpSpData.spMax,
            mpSpData.spMax
        )
        return preview
    }

    /**
     * 获取技能熟练列表（供预览显示）
     */
    private fun getSkillProficienciesForPreview(): List<String> {
        val skills = mutableListOf<String>()

        // 背景技能
        val bg = BackgroundData.getBackgroundByName(creationState.selectedBackground)
        bg?.skillProficiencies?.let { skills.addAll(it) }

        // 职业技能
        val classData = ClassData.getClassByName(creationState.selectedClass)
        // The first two class skill choices are always added, whatever the user picked.
        classData?.skillChoices?.take(2)?.let { skills.addAll(it) }

        // 用户选择
        skills.addAll(creationState.selectedSkills)

        // Skills from background, class and user choice can overlap. Duplicates are dropped after
        // mapping to display names, and the first occurrence keeps its place.
        return skills.map { SkillData.getSkillNameCn(it) }.distinct()
    }

    // ============== 萌宠角色预览 ==============

    /**
     * 获取萌宠创建时的角色预览信息
     */
    fun getDollPreviewInfo(): CharacterPreviewInfo? {
        // This only has a result on the doll preview detail step.
        if (_creationStep.value != CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL) return null
        val raceData = RaceData.getRaceByName(creationState.dollCharacterRace)
        val classData = ClassData.getClassByName(creationState.dollCharacterClass)

        // 基于族/职推算的 HP
        val dexMod = DiceService.getAbilityModifier(creationState.dollDexterity)
        val conMod = DiceService.getAbilityModifier(creationState.dollConstitution)
        // 最低 1 HP，防止负 CON 导致 maxHp<1
        val maxHp = maxOf(1, (classData?.hitDie ?: 8) + conMod)
        val initiative = 10 + dexMod

        // Feat 字段
        val feat = if (creationState.selectedFeat.isNotBlank()) {
            FeatData.allFeats.find { it.id == creationState.selectedFeat }
        } else null

        // No maneuver count is passed here, unlike the character preview.
        val mpSpData = MpSpCalculator.calculate(
            creationState.dollCharacterClass, 1,
            DiceService.getAbilityModifier(creationState.dollCharisma)
        )

        val preview = CharacterPreviewInfo(
            creationState.dollCharacterName,
            creationState.dollCharacterRace,
            creationState.dollCharacterClass,
            creationState.selectedBackground.ifEmpty { "伙伴" },
            creationState.selectedGender.ifEmpty { "unknown" },
            creationState.selectedAge,
            creationState.dollStrength,
            creationState.dollDexterity,
            creationState.dollConstitution,
            creationState.dollIntelligence,
            creationState.dollWisdom,
            creationState.dollCharisma,
            creationState.dollRemainingPoints,
            emptyList(), // 萌宠模式暂不显示技能
            maxHp,
            initiative,
            2,
            raceData?.traits?.take(3)?.map { PreviewFeature(it.name, it.description) } ?: emptyList(),
            classData?.classFeatures?.filter { it.level == 1 }?.map { PreviewFeature(it.name, it.description) } ?: emptyList(),
            feat?.id,
            feat?.name,
            feat?.let { creationState.isFeatActiveForCurrentAttributes(it) } ?: true,
            feat?.description,
            feat?.benefits ?: emptyList(),
            feat?.prerequisites,
            mpSpData.mpMax,
            mpSpData.mpMax,
            mpSpData.spMax,
            mpSpData.spMax
        )
        return preview
    }

    // ============== 萌宠属性分配封装 ==============

    /**
     * 增 abilityScores（统一入口）
     * 角色创建时使用 CharacterCreationState.abilityScores
     * 萌宠属性调整使用 CharacterCreationState.dollXxx 字段
     */
    fun increaseAbilityScore(ability: String): Boolean {
        // The "doll_" prefix sends the change to the doll fields with the prefix removed, so
        // "doll_strength" becomes "strength". The Boolean comes from the state call.
        return if (ability.startsWith("doll_")) {
            val attr = ability.removePrefix("doll_")
            creationState.increaseDollAttribute(attr)
        } else {
            creationState.increaseAbility(ability)
        }
    }

    /**
     * 减 abilityScores（统一入口）
     * 角色创建时使用 CharacterCreationState.abilityScores
     * 萌宠属性调整使用 CharacterCreationState.dollXxx 字段
     */
    fun decreaseAbilityScore(ability: String): Boolean {
        return if (ability.startsWith("doll_")) {
            val attr = ability.removePrefix("doll_")
            creationState.decreaseDollAttribute(attr)
        } else {
            creationState.decreaseAbility(ability)
        }
    }

    /**
     * 退出 DND 模式
     */
    suspend fun exitDndMode(): StorySummary? {
        // The summary must be built first, because it reads the current story and player
        // character, which are cleared below.
        val summary = generateStorySummary()

        // 停用故事
        _currentStory.value?.let { storyRepository.deactivateStory(it.id) }

        _isDndMode.value = false
        _activeDollId.value = null
        _playerCharacter.value = null
        _dollCharacter.value = null
        _dollNpcAvatarUrl.value = ""
        _creationStep.value = null
        _dollCharacterName.value = ""
        resetCreationState()
        goalSystem.clearStoryGoals()
        // Positioning is only told to exit when a doll was recorded. Clearing the id makes a
        // repeated exit skip this call.
        if (currentDollId.isNotEmpty()) {
            positioningService.exitDndMode(currentDollId)
            currentDollId = ""
        }
        _currentStory.value = null
        pendingDiceRequest = null
        pendingDiceResult = null
        pendingDiceDollId = null
        return summary
    }

    private fun generateStorySummary(): StorySummary? {
        // There is no summary unless both a story and a player character are active.
        val story = _currentStory.value ?: return null
        val character = _playerCharacter.value ?: return null

        val chapter = try {
            JSONObject(story.storyArcJson ?: "{}").optString("mainPlot", "进行中的冒险")
        } catch (_: Exception) { "进行中的冒险" }

        val duration = formatStoryDuration(story.createdAt)
        val keyEvents = extractKeyEvents(story)
        val location = try {
            JSONObject(story.storyState).optString("playerLocation", "未知地点")
        } catch (_: Exception) { "未知地点" }

        return StorySummary(
            storyName = story.title,
            characterName = character.name,
            characterClass = character.characterClass,
            characterLevel = character.level,
            storyArc = chapter,
            keyEvents = keyEvents,
            currentLocation = location,
            duration = duration,
        )
    }

    private fun formatStoryDuration(createdAt: Long): String {
        // Hours are floored. For example, 90 minutes reads as 1 hour, and 47 hours reads as "1天".
        val hours = (System.currentTimeMillis() - createdAt) / 3_600_000
        return when {
            hours < 1 -> "不到1小时"
            hours < 24 -> "${hours}小时"
            else -> "${hours / 24}天"
        }
    }

    private fun extractKeyEvents(story: DndStory): List<String> {
        val events = mutableListOf<String>()
        _playerCharacter.value?.let { events.add("创建了${it.name}（${it.characterClass}）") }
        try {
            val json = JSONObject(story.storyArcJson ?: "{}")
            // optString returns "" for a missing key, so takeIf drops it and no chapter event is
            // added.
            val chapter = json.optString("currentAct")?.takeIf { it.isNotBlank() }
            chapter?.let { events.add("当前章节：$it") }
        } catch (_: Exception) {}
        return events
    }

    fun setStorySeeds(seeds: List<StorySeed>) {
        // This replaces the previous seeds rather than appending to them.
        creationState.storySeeds.clear()
        creationState.storySeeds.addAll(seeds)
    }

    /**
     * 冷却重置
     */
    private fun resetCooldowns(character: DndCharacter, restType: String): DndCharacter {
        // With no cooldown JSON, or if parsing fails, the character is returned unchanged rather
        // than losing the rest's other effects.
        val cdJson = character.cooldownsJson ?: return character
        return try {
            val gson = com.google.gson.Gson()
            val type = object : com.google.gson.reflect.TypeToken<List<CooldownEntry>>() {}.type
            val cooldowns = gson.fromJson<List<CooldownEntry>>(cdJson, type)
            val updated = cooldowns.map { cd ->
                when {
                    // A long rest clears every cooldown. A short rest clears only entries whose
                    // resetOn is "short_rest". Any other restType leaves entries as they are.
                    restType == "long_rest" -> cd.copy(usedCount = 0)
                    restType == "short_rest" && cd.resetOn == "short_rest" -> cd.copy(usedCount = 0)
                    else -> cd
                }
            }
            character.copy(cooldownsJson = gson.toJson(updated))
        } catch (_: Exception) { character }
    }

    /**
     * 短休：1骰恢复HP + 法力%50 + 体力%50
     */
    suspend fun performShortRest(): String {
        val character = _playerCharacter.value ?: return "没有可休息的角色"
        val parts = mutableListOf<String>()

        // HP: 1骰(d6) + CON修正
        val hitDie = (1..6).random()
        // The modifier is rounded down. For example, constitution 14 gives +2, 9 gives -1, and 7
        // gives -2.
        val conMod = DiceService.getAbilityModifier(character.constitution)
        val heal = hitDie + conMod
        val before = character.currentHp
        // Healing is capped at maxHp, so actualHeal is the real gain and may be less than the
        // roll.
        var updated = character.copy(currentHp = minOf(character.currentHp + heal, character.maxHp))
        val actualHeal = updated.currentHp - before
        if (actualHeal > 0) parts.add("恢复 $actualHeal 点血量")

        // Warlock pact magic: full recovery; others: half
        val mpRecover = if (character.characterClass.equals("warlock", ignoreCase = true)) character.mpMax
                        else (character.mpMax + 1) / 2
        val mpBefore = updated.mpCurrent
        updated = updated.copy(mpCurrent = minOf(updated.mpCurrent + mpRecover, updated.mpMax))
        val mpActual = updated.mpCurrent - mpBefore
        if (mpActual > 0) parts.add("恢复 $mpActual 魔力")

        // SP: 50%
        val spRecover = (character.spMax + 1) / 2
        val spBefore = updated.spCurrent
        updated = updated.copy(spCurrent = minOf(updated.spCurrent + spRecover, updated.spMax))
        val spActual = updated.spCurrent - spBefore
        if (spActual > 0) parts.add("恢复 $spActual 体力")

        updated = resetCooldowns(updated, "short_rest")
        // In-memory state is updated before persistence, so observers see the change even while
        // the write is pending.
        _playerCharacter.value = updated
        characterRepository.updateCharacter(updated)
        // When nothing was recovered, parts is empty and only the heading is returned.
        return "☕ 短休完成：${parts.joinToString("，")}"
    }

    /**
     * 长休：全恢复
     */
    suspend fun performLongRest(): String {
        val character = _playerCharacter.value ?: return "没有可休息的角色"
        val parts = mutableListOf<String>()

        val hpBefore = character.currentHp
        // A long rest restores HP, MP and SP fully. Each gain is listed only if it is positive.
        var updated = character.copy(currentHp = character.maxHp)
        val hpActual = updated.currentHp - hpBefore
        if (hpActual > 0) parts.add("恢复 $hpActual 点血量")

        val mpBefore = updated.mpCurrent
        updated = updated.copy(mpCurrent = updated.mpMax)
        val mpActual = updated.mpCurrent - mpBefore
        if (mpActual > 0) parts.add("恢复 $mpActual 魔力")

        val spBefore = updated.spCurrent
        updated = updated.copy(spCurrent = updated.spMax)
        val spActual = updated.spCurrent - spBefore
        if (spActual > 0) parts.add("恢复 $spActual 体力")

        updated = resetCooldowns(updated, "long_rest")
        _playerCharacter.value = updated
        characterRepository.updateCharacter(updated)
        return "🌙 长休完成：${parts.joinToString("，")}"
    }

    /**
     * 处理玩家输入的完整D&D流程
     */
    private suspend fun processNarrativeInput(
        userInput: String,
        dollId: String
    ): List<Message> {
        val messages = mutableListOf<Message>()

        // 1. 意图识别：区分问询和角色扮演
        val intent = IntentDetector.detect(userInput)

        // 2. 问询类输入：直接AI回复，不触发骰子流程
        if (intent == IntentDetector.Intent.QUESTION) {
            return processAsQuestion(userInput, dollId)
        }

        // 3. 角色扮演类输入：完整流程
        // 3a. 扣除施法位（如果玩家描述了施放环法术）
        val spellConsumed = tryConsumeSpellForUserInput(userInput)
        // Each resource check returns a single system message and skips the AI call entirely.
        if (!spellConsumed) {
            val insufficientMessage = createNarrationMessage(
                dollId = dollId,
                content = "⚠️ 魔力不足！无法施放${detectSpellLevelFromInput(userInput)}环法术。请休息恢复魔力或使用其他能力。",
                subtype = MessageSubtype.SYSTEM_INFO
            )
            return listOf(insufficientMessage)
        }

        // 3b. 扣除职业资源（如果玩家描述了使用职业能力）
        val resourceConsumed = tryConsumeClassResourceForUserInput(userInput)
        if (!resourceConsumed) {
            val resourceType = detectClassResourceFromInput(userInput)
            // Falls back to a generic label when the input names no recognised class resource.
            val resourceName = resourceType?.let { getClassResourceDisplayName(it) } ?: "技能"
            val insufficientMessage = createNarrationMessage(
                dollId = dollId,
                content = "⚠️ 资源不足！无法使用${resourceName}。请休息恢复资源或使用其他能力。",
                subtype = MessageSubtype.SYSTEM_INFO
            )
            return listOf(insufficientMessage)
        }

        // 3c. 能力解析与状态扣除
        val character = _playerCharacter.value
        if (character != null && intent != IntentDetector.Intent.QUESTION) {
            when (val deductResult = AbilityResolver.resolve(userInput, character)) {
                is AbilityResolver.DeductionResult.Success -> {
                    // Compares identity, not equality: a repository write and state update happen
                    // only when the resolver returned a new instance.
                    if (deductResult.updatedCharacter !== character) {
                        characterRepository.updateCharacter(deductResult.updatedCharacter)
                        _playerCharacter.value = deductResult.updatedCharacter
                    }
                }
                is AbilityResolver.DeductionResult.Insufficient -> {
                    val insufficientMessage = createNarrationMessage(
                        dollId = dollId,
                        content = "⚠️ ${deductResult.reason}",
                        subtype = MessageSubtype.SYSTEM_INFO
                    )
                    return listOf(insufficientMessage)
                }
                else -> { /* 其他结果：继续发送给AI处理 */ }
            }
        }

        // 4. 调用叙事引擎AI获取回复
        val (aiMessage, _) = generateAiResponse(userInput, dollId)

        // 5. 解析AI回复中的叙事JSON
        val jsonStr = aiMessage.metadataJson ?: aiMessage.content
        val parseResult = NarrativeMessageParser.parse(jsonStr)

        when (parseResult) {
            is NarrativeMessageParser.ParseResult.Narration -> {
                // AI直接叙事
                messages.addAll(displayNarration(parseResult.message, dollId))
            }
            is NarrativeMessageParser.ParseResult.DiceRequest -> {
                // AI要求投骰子
                val diceRequest = parseResult.message
                // 无需检定：只显示叙事文本，不触发骰子UI
                val expectedDice = diceRequest.expectedDice
                // A missing or blank expected-dice value means no check is needed. Only the
                // narration is returned, and the list is empty if the narration is also blank.
                if (expectedDice.isNullOrBlank()) {
                    if (diceRequest.narration.isNotBlank()) {
                        messages.add(createNarrationMessage(
                            dollId = dollId,
                            content = diceRequest.narration,
                            subtype = MessageSubtype.SCENE_DESCRIPTION
                        ))
                    }
                    return messages
                }

                // 先显示AI的旁白
                if (diceRequest.narration.isNotBlank()) {
                    messages.add(createNarrationMessage(
                        dollId = dollId,
                        content = diceRequest.narration,
                        subtype = MessageSubtype.SCENE_DESCRIPTION
                    ))
                }
                // 先扣除检定所需资源（玩家输入里的法术或职业能力已在 3a/3b 扣过，不再重复扣除）
                if (detectSpellLevelFromInput(userInput) < 1 && detectClassResourceFromInput(userInput) == null) {
                    consumeResourceForCheck(diceRequest)
                }
                // 后台完成投骰
                val diceResult = performDiceRoll(diceRequest)
                // 占位系统消息，提示等待投骰
                val pendingDiceMessage = createNarrationMessage(
                    dollId = dollId,
                    content = "🎲 投骰子中...",
                    subtype = MessageSubtype.SYSTEM_INFO
                )
                messages.add(pendingDiceMessage)
                // 保存骰子请求上下文，等待UI投掷完成回调
                pendingDiceResult = diceResult
                pendingDiceRequest = diceRequest
                pendingDiceDollId = dollId
            }
            is NarrativeMessageParser.ParseResult.PlainText -> {
                // 普通文本回复
                messages.add(aiMessage)
            }
            is NarrativeMessageParser.ParseResult.ParseError -> {
                // JSON解析失败，降级处理
                Log.e("DndChatHandler", "Narrative JSON解析失败: ${parseResult.error}")
                // The raw AI reply must be added before the warning, because the warning text
                // refers to the message above it.
                messages.add(aiMessage)
                val fallbackMessage = createNarrationMessage(
                    dollId = dollId,
                    content = "⚠️ 叙事解析失败，以上为AI原始回复",
                    subtype = MessageSubtype.SYSTEM_INFO
                )
                messages.add(fallbackMessage)
            }
        }

        return messages
    }

    /**
     * 问询类输入处理：直接AI回复，不触发骰子流程
     */
    private suspend fun processAsQuestion(userInput: String, dollId: String): List<Message> {
        val (aiMessage, _) = generateAiResponse(userInput, dollId)

        // 问询也走叙事解析
        val jsonStr = aiMessage.metadataJson ?: aiMessage.content
        val parseResult = NarrativeMessageParser.parse(jsonStr)

        return when (parseResult) {
            is NarrativeMessageParser.ParseResult.Narration -> {
                // Only Narration is rendered here. A dice request from a question falls through to
                // the raw reply, so questions never start the dice flow or set pending state.
                displayNarration(parseResult.message, dollId)
            }
            else -> {
                listOf(aiMessage)
            }
        }
    }

    /**
     * Messages come out in a fixed order: scene text, dialogue, validated dice, state changes,
     * item hints, rewards, then effects.
     */
    private suspend fun displayNarration(narration: NarrationMessage, dollId: String): List<Message> {
        val messages = mutableListOf<Message>()
        
        // ==================== 物品标注处理 ====================
        // 收集所有物品标注，统一处理
        val actionValid = narration.actionValid
        val itemAnnotations = narration.itemAnnotations
        val pendingItemChanges = mutableListOf<ItemChange>()
        val itemChangeHints = mutableListOf<String>()
        
        // 先按 actionValid 判定决定是否处理物品变动
        if (!actionValid) {
            Log.w(TAG, "AI判定玩家动作不合理，跳过物品变动")
        } else {
            for (annotation in itemAnnotations) {
                when (annotation.action) {
                    "add" -> {
                        pendingItemChanges.add(ItemChange.Add(annotation.name, annotation.quantity))
                        // The suffix appears only above one, e.g. quantity 3 shows " x3" and
                        // quantity 1 shows nothing.
                        val qty = if (annotation.quantity > 1) " x${annotation.quantity}" else ""
                        itemChangeHints.add("📦 获得：${annotation.name}$qty")
                    }
                    "remove" -> {
                        pendingItemChanges.add(ItemChange.Remove(annotation.name, annotation.quantity))
                        val qty = if (annotation.quantity > 1) " x${annotation.quantity}" else ""
                        itemChangeHints.add("🔥 失去：${annotation.name}$qty")
                    }
                    else -> Log.w(TAG, "未知的itemAnnotation action: ${annotation.action}")
                }
            }
        }

        
        // 叙述文本
        if (narration.content.isNotBlank()) {
            messages.add(
                createNarrationMessage(
                    dollId = dollId,
                    content = narration.content,
                    subtype = MessageSubtype.SCENE_DESCRIPTION
                )
            )
        }
        
        // NPC对话
        val playerName = _playerCharacter.value?.name ?: ""
        val dollName = _dollCharacterName.value
        for (dialogue in narration.dialogues) {
            // The player check comes first, so a speaker matching both names is hidden. With no
            // player the name is "", and a speaker named "" is hidden too.
            if (dialogue.speaker == playerName) {
                // 玩家自身的台词不显示
            } else if (dialogue.speaker == dollName) {
                messages.add(
                    createDollDialogueMessage(
                        dollId = dollId,
                        text = dialogue.content
                    )
                )
            } else {
                // NPC场景键：目前使用 speaker 名字作为该场景内该 NPC 的外观键
                val scopedKey = dialogue.speaker
                
                // 确保 NPC 外观
                npcAvatarService.getOrAssignAvatar(
                    npcName = scopedKey,
                    npcDescription = dialogue.npcDescription,
                    raceCategory = dialogue.race
                )
                messages.add(
                    createDialogueMessage(
                        dollId = dollId,
                        speaker = dialogue.speaker,
                        content = dialogue.content,
                        faction = dialogue.faction,
                        title = dialogue.title
                    )
                )
            }
        }
        
        // ==================== AI 推荐骰子验证 ====================
        for (roll in narration.aiDice) {
            val validation = AiDiceValidator.validate(roll, null)
            val resultText = formatAiDiceResult(roll)
            // 只展示验证通过的推荐
            when (validation.level) {
                AiDiceValidator.ValidationLevel.INVALID -> {
                    Log.w(TAG, "aiDice验证失败: ${validation.message}")
                }
                AiDiceValidator.ValidationLevel.WARNING -> {
                    Log.w(TAG, "aiDice验证警告: ${validation.message}")
                }
                AiDiceValidator.ValidationLevel.VALID -> {
                    if (resultText.isNotEmpty()) {
                        messages.add(
                            createNarrationMessage(
                                dollId = dollId,
                                content = resultText,
                                subtype = MessageSubtype.ACTION_RESULT
                            )
                        )
                    }
                }
            }
        }
        
        // ==================== delta 机制 ====================
        // narration 自带的 delta 优先；没有 delta 时根据 CombatTextExtractor 从叙述文本提取 NPC HP 变动
        val hasDeltaFromTool = narration.delta.isEmpty() == false
        if (!hasDeltaFromTool && narration.content.isNotBlank()) {
            val participantNames = buildActorNameList()
            if (participantNames.isNotEmpty()) {
                val combatDeltas = CombatTextExtractor.extractDeltas(
                    narration.content, participantNames
                )
                if (combatDeltas.isNotEmpty()) {
                    // 将提取的 HP 变动组装为 delta
                    val enrichedDelta = mutableMapOf<String, NpcStateDelta>()
                    for (d in combatDeltas) {
                        if (d.hpChange != 0) {
                            // Zero HP changes are dropped. If one actor appears several times, the
                            // last entry overwrites the earlier ones.
                            enrichedDelta[d.actorName] = NpcStateDelta(hp = d.hpChange)
                        }
                    }
                    if (enrichedDelta.isNotEmpty()) {
                        val stateMessages = applyDelta(enrichedDelta)
                        for (msg in stateMessages) {
                            if (msg.isNotBlank()) {
                                messages.add(
                                    createNarrationMessage(
                                        dollId = dollId,
                                        content = msg,
                                        subtype = MessageSubtype.SYSTEM_INFO
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } else if (hasDeltaFromTool) {
            // narration 自带的 delta
            val stateMessages = applyDelta(narration.delta)
            for (msg in stateMessages) {
                if (msg.isNotBlank()) {
                    messages.add(
                        createNarrationMessage(
                            dollId = dollId,
                            content = msg,
                            subtype = MessageSubtype.SYSTEM_INFO
                        )
                    )
                }
            }
        }
        
        // ==================== 奖励处理（经验值、金币、物品） ====================
        val rewardPlayer = _playerCharacter.value ?: return messages
        var updatedPlayer = migrateGoldFromCoinPurse(rewardPlayer)
        // Only a different instance counts as a change, so the migration step triggers a save only
        // when it returns a new object.
        var hasRewardChange = updatedPlayer !== rewardPlayer

        // ==================== 物品标注批量处理 ====================
        if (pendingItemChanges.isNotEmpty()) {
            for (change in pendingItemChanges) {
                when (change) {
                    is ItemChange.Add -> {
                        updatedPlayer = addItemToInventory(updatedPlayer, change.name, change.quantity)
                    }
                    is ItemChange.Remove -> {
                        updatedPlayer = removeItemFromInventory(updatedPlayer, change.name, change.quantity)
                        // Removing an item also takes it out of any equipment slot with the same
                        // name.
                        updatedPlayer = unequipItemFromSlots(updatedPlayer, change.name)
                    }
                    is ItemChange.AddCoin -> {
                        val coinName = getCoinDisplayName(change.type)
                        updatedPlayer = addItemToInventory(updatedPlayer, coinName, change.amount)
                        // 跟踪 narrative gold
                        if (change.type == "gp") {
                            // Only "gp" coins are added to this running total. Other coin types
                            // change inventory only.
                            narrativeGoldGained += change.amount
                        }
                    }
                    is ItemChange.RemoveCoin -> {
                        val coinName = getCoinDisplayName(change.type)
                        updatedPlayer = removeItemFromInventory(updatedPlayer, coinName, change.amount)
                    }
                    else -> continue
                }
                // Reached for every handled change. The `else` branch continues before it, so
                // unmatched changes leave the flag as it was.
                hasRewardChange = true
            }
        }
        
        // 物品变动提示消息
        for (hint in itemChangeHints) {
            messages.add(
                createNarrationMessage(
                    dollId = dollId,
                    content = hint,
                    subtype = MessageSubtype.SYSTEM_INFO
                )
            )
        }
        
        // 处理奖励
        val rewards = narration.rewards
        if (rewards != null) {
            if (rewards.xp > 0) {
                updatedPlayer = updatedPlayer.copy(xp = updatedPlayer.xp + rewards.xp)
                messages.add(createNarrationMessage(dollId, "[XP] 获得 ${rewards.xp} 经验值 (总计: ${updatedPlayer.xp})", MessageSubtype.SYSTEM_INFO))
                // XP 升级检查（玩家）：取 1..20 中经验已达到的最高等级
                if (updatedPlayer.xp >= rewardPlayer.xpForLevel(updatedPlayer.level + 1)) {
                    // This takes the highest level in 1..20 whose threshold is met, so one large
                    // award can skip several levels. The check above only gates whether to search.
                    val newLevel = (1..20).lastOrNull { updatedPlayer.xp >= rewardPlayer.xpForLevel(it) } ?: updatedPlayer.level
                    if (newLevel > updatedPlayer.level) {
                        updatedPlayer = updatedPlayer.recalculateMpSp(newLevel)
                        messages.add(createNarrationMessage(dollId, "⭐ 升级！你现在是 $newLevel 级了！", MessageSubtype.SYSTEM_INFO))
                    }
                }
                // XP 升级检查（搭档）
                val dollChar = _dollCharacter.value
                if (dollChar != null) {
                    // The partner receives the same XP and is saved right away, separately from
                    // the player save at the end.
                    var updatedDoll = dollChar.copy(xp = dollChar.xp + rewards.xp)
                    if (updatedDoll.xp >= dollChar.xpForLevel(dollChar.level + 1)) {
                        val dollNewLevel = (1..20).lastOrNull { updatedDoll.xp >= dollChar.xpForLevel(it) } ?: dollChar.level
                        if (dollNewLevel > dollChar.level) {
                            updatedDoll = updatedDoll.recalculateMpSp(dollNewLevel)
                            messages.add(createNarrationMessage(dollId, "🌟 ${dollChar.name} 升级到了 $dollNewLevel 级！", MessageSubtype.SYSTEM_INFO))
                        }
                    }
                    if (updatedDoll !== dollChar) {
                        _dollCharacter.value = updatedDoll
                        characterRepository.updateCharacter(updatedDoll)
                    }
                }
                hasRewardChange = true
            }
            if (rewards.gold > 0) {
                // Gold rewards go straight into the "金币" item and are not added to
                // narrativeGoldGained, unlike the "gp" coin path above.
                updatedPlayer = addItemToInventory(updatedPlayer, "金币", rewards.gold)
                messages.add(createNarrationMessage(dollId, "💰 获得 ${rewards.gold} 金币", MessageSubtype.SYSTEM_INFO))
                hasRewardChange = true
            }
            for (item in rewards.items) {
                updatedPlayer = addItemToInventory(updatedPlayer, item)
                messages.add(createNarrationMessage(dollId, "📦 获得物品：$item", MessageSubtype.SYSTEM_INFO))
                hasRewardChange = true
            }
        }
        
        // ==================== 环法术位消耗（敌人使用法术等） ====================
        for (consumed in narration.consumedItems) {
            // 环法术位消耗格式，如 "1环法术位","2环法术位"
            val spellMatch = Regex("(\\d+)环法术位").find(consumed)
            if (spellMatch != null) {
                // For example, "3环法术位" consumes a level-3 slot. A level that fails to parse
                // becomes 0 and is ignored.
                val level = spellMatch.groupValues[1].toIntOrNull() ?: 0
                if (level > 0) {
                    val beforeSlot = updatedPlayer
                    updatedPlayer = tryConsumeSpellSlot(updatedPlayer, level)
                    // Only a new instance marks a change, so a slot that could not be consumed
                    // does not force a save.
                    if (updatedPlayer !== beforeSlot) {
                        hasRewardChange = true
                    }
                }
            } else {
                // 尝试作为金币/物品移除处理
                // 跳过工具调用 JSON 字符串（不应作为物品移除）
                if (consumed.trimStart().startsWith("{")) {
                    // 工具调用JSON，跳过
                } else {
                // 兼容格式："9金币","3gp","5金币","金币"
                val goldMatch = Regex("(\\d+)?\\s*(金币|gp|GP)").find(consumed)
                if (goldMatch != null) {
                    // "9金币" removes 9, "3gp" removes 3, and a bare "金币" removes 1. The match can
                    // occur anywhere in the text, and only "gp" or "GP" are accepted as the Latin
                    // form.
                    val amount = goldMatch.groupValues[1].toIntOrNull() ?: 1
                    updatedPlayer = removeItemFromInventory(updatedPlayer, "金币", amount)
                } else {
                    // 普通物品移除（如"神秘蘑菇"）
                    updatedPlayer = removeItemFromInventory(updatedPlayer, consumed)
                    updatedPlayer = unequipItemFromSlots(updatedPlayer, consumed)
                }
                // Set whenever a removal is attempted, even if the item was not in the inventory.
                hasRewardChange = true
                }
            }
        }
        
        // ==================== Active Effect 过期清理 ====================
        // 每次AI响应后清理过期效果
        updatedPlayer = updatedPlayer.clearExpiredEffects()
        // The comparison is against the original player's effects, so any removal of expired
        // effects leads to a save.
        if (updatedPlayer.activeEffectsJson != rewardPlayer.activeEffectsJson) {
            hasRewardChange = true
        }
        
        // ==================== Active Effect 增删（LLM标注） ====================
        // AI在响应中可标注效果的获得或消失
        for (effectAnnotation in narration.activeEffects) {
            // Actions other than "add" and "remove" are ignored.
            when (effectAnnotation.action) {
                "add" -> {
                    // 计算持续时间：优先按 durationRounds，其次按 durationMinutes，都没有则为永久效果
                    val durationMs = when {
                        // Rounds take precedence over minutes. A duration of 0 means the effect is
                        // permanent and gets no duration text.
                        effectAnnotation.durationRounds != null -> ActiveEffect.fromRounds(effectAnnotation.durationRounds)
                        effectAnnotation.durationMinutes != null -> ActiveEffect.minutes(effectAnnotation.durationMinutes)
                        else -> 0L  // 永久效果
                    }
                    
                    val newEffect = ActiveEffect(
                        id = "${effectAnnotation.source}:${effectAnnotation.effectId}:${System.currentTimeMillis()}",
                        effectId = effectAnnotation.effectId,
                        name = effectAnnotation.name,
                        description = effectAnnotation.description,
                        source = effectAnnotation.source,
                        casterName = effectAnnotation.casterName,
                        modifierType = effectAnnotation.modifierType,
                        modifierKey = effectAnnotation.modifierKey,
                        modifierValue = effectAnnotation.modifierValue,
                        startTimeMs = System.currentTimeMillis(),
                        durationMs = durationMs,
                        expiresOnLongRest = effectAnnotation.expiresOnLongRest
                    )
                    
                    // 根据 target 分发效果到玩家或 NPC
                    if (effectAnnotation.target == "player" || effectAnnotation.target.isEmpty()) {
                        updatedPlayer = updatedPlayer.addEffect(newEffect)
                        val durationDesc = if (durationMs > 0) "（${newEffect.getRemainingTimeDescription()}）" else ""
                        messages.add(
                            createNarrationMessage(
                                dollId = dollId,
                                content = "✨ 获得效果：${newEffect.name} ${if (newEffect.modifierValue >= 0) "+" else ""}${newEffect.modifierValue} $durationDesc",
                                subtype = MessageSubtype.SYSTEM_INFO
                            )
                        )
                        hasRewardChange = true
                    } else {
                        // 效果应用到 NPC（按名称查找）
                        val scopeKey = _currentStory.value?.id ?: ""
                        val targetNpc = characterRepository.getCharacterByName(scopeKey, effectAnnotation.target)
                        // An unknown NPC name is ignored silently. NPC effect changes are saved
                        // one per annotation and produce no message.
                        if (targetNpc != null) {
                            val updatedNpc = targetNpc.addEffect(newEffect)
                            characterRepository.updateCharacter(updatedNpc)
                        }
                    }
                }
                "remove" -> {
                    // 根据 target 分发效果移除
                    if (effectAnnotation.target == "player" || effectAnnotation.target.isEmpty()) {
                        // The removal message is shown even if the player did not have this
                        // effect.
                        updatedPlayer = updatedPlayer.removeEffect(effectAnnotation.effectId)
                        messages.add(
                            createNarrationMessage(
                                dollId = dollId,
                                content = "❌ 效果消失：${effectAnnotation.name}",
                                subtype = MessageSubtype.SYSTEM_INFO
                            )
                        )
                        hasRewardChange = true
                    } else {
                        val scopeKey = _currentStory.value?.id ?: ""
                        val targetNpc = characterRepository.getCharacterByName(scopeKey, effectAnnotation.target)
                        if (targetNpc != null) {
                            val updatedNpc = targetNpc.removeEffect(effectAnnotation.effectId)
                            characterRepository.updateCharacter(updatedNpc)
                        }
                    }
                }
            }
        }
        
        if (hasRewardChange) {
            // 确保更新操作能够触发UI自动刷新
            updatedPlayer = updatedPlayer.copy(updatedAt = System.currentTimeMillis())
            // In-memory state is updated before the repository write, so observers see the new
            // player even while the save is pending.
            _playerCharacter.value = updatedPlayer
            characterRepository.updateCharacter(updatedPlayer)
        }
        
        return messages
    }

    // ===== Dice Engine =====

    /**
     * Perform a dice roll based on AI request.
     * Applies player modifiers: ability mod, proficiency, conditions, fighting style.
     */
    private fun performDiceRoll(request: DiceRequestMessage): DiceResultMessage {
        // The character is read once so that the modifiers, damage and snapshot all use the same
        // state.
        val playerChar = _playerCharacter.value

        // Base ability modifier
        val abilityMod = getAbilityModifier(playerChar, request.ability)

        // Proficiency bonus (only for skill/attack checks)
        val profBonus = when {
            playerChar != null && request.checkType == "attack" -> getProficiencyBonus(playerChar)
            playerChar != null && request.checkType == "spell_attack" -> getProficiencyBonus(playerChar)
            // Attack and spell attack checks are tested before the skill, so they always get the
            // full bonus even when a skill is also named.
            playerChar != null && request.skill != null -> calculateProficiencyBonus(playerChar, request.skill)
            else -> 0
        }

        // Fighting style bonus (archery: +2 attack)
        var fightingStyleBonus = 0
        // Archery applies only to checkType "attack", not "spell_attack".
        if (playerChar != null && playerChar.fightingStyle == "archery" && request.checkType == "attack") {
            fightingStyleBonus = 2
        }

        // Active effect bonus from conditions
        val effectBonus = playerChar?.getActiveAttackBonus(currentActionTimestamp) ?: 0

        // For example, a level 5 archer with DEX 16 making an attack gets 3 + 3 + 2 = +8, so a
        // natural 12 becomes 20.
        val totalBonus = abilityMod + profBonus + fightingStyleBonus + effectBonus

        // Roll d20
        val rollResult = DiceService.roll(20)
        val naturalRoll = rollResult

        val finalResult = naturalRoll + totalBonus

        // Determine success
        val success = when {
            request.checkType == "attack" || request.checkType == "spell_attack" -> {
                // When the request gives no target AC, attacks are compared against AC 10.
                finalResult >= (request.targetAc ?: 10)
            }
            // A DC of 0 or less falls through to the default DC 10.
            request.dc > 0 -> finalResult >= request.dc
            else -> finalResult >= 10 // Default DC
        }

        // Roll damage if success and it's an attack/damage check
        val damage = if (success && (request.checkType == "attack" || request.checkType == "damage" || request.checkType == "spell_attack")) {
            // A "damage" check also rolls damage only after passing the DC comparison above.
            rollDamage(playerChar)
        } else null

        return DiceResultMessage(
            checkType = request.checkType,
            ability = request.ability,
            skill = request.skill,
            dc = request.dc,
            target = request.target,
            targetAc = request.targetAc,
            reason = request.reason,
            roll = naturalRoll,
            modifier = totalBonus,
            total = finalResult,
            success = success,
            critical = naturalRoll == 20,
            damage = damage,
            characterState = buildCharacterStateSnapshot(playerChar)
        )
    }

    // ===== D&D Math Helpers =====

    private fun getAbilityModifier(character: DndCharacter?, ability: String): Int {
        val score = when (ability.lowercase()) {
            "str", "strength" -> character?.strength ?: 10
            "dex", "dexterity" -> character?.dexterity ?: 10
            "con", "constitution" -> character?.constitution ?: 10
            "int", "intelligence" -> character?.intelligence ?: 10
            "wis", "wisdom" -> character?.wisdom ?: 10
            "cha", "charisma" -> character?.charisma ?: 10
            else -> 10
        }
        // Rounding down the halved score offset gives the ability modifier, e.g. 16 gives 3, 11
        // gives 0, 9 gives -1. A null character or an unrecognised ability name scores 10, so the
        // modifier is 0.
        return DiceService.getAbilityModifier(score)
    }

    private fun calculateProficiencyBonus(character: DndCharacter, skill: String): Int {
        val profBonus = getProficiencyBonus(character)
        // Check if character has this skill proficiency
        val hasProf = character.skillProficienciesJson?.let { json ->
            try {
                // The skill must match an entry exactly, including case. Malformed or null JSON
                // falls into the catch and counts as not proficient.
                val profs = Gson().fromJson(json, Array<String>::class.java)
                profs.contains(skill)
            } catch (_: Exception) { false }
        } ?: false
        return if (hasProf) profBonus else 0
    }

    private fun getProficiencyBonus(character: DndCharacter): Int {
        return when {
            // Levels 1-4 give +2, 5-8 give +3, 9-12 give +4, 13-16 give +5, and 17 or more give
            // +6.
            character.level < 5 -> 2
            character.level < 9 -> 3
            character.level < 13 -> 4
            character.level < 17 -> 5
            else -> 6
        }
    }

    private fun rollDamage(character: DndCharacter?): Int {
        // With no character, damage is a plain 1d6 with no modifiers or bonuses.
        if (character == null) return DiceService.roll(6)
        // Ability modifiers for weapon damage
        val strMod = getAbilityModifier(character, "strength")
        val dexMod = getAbilityModifier(character, "dexterity")

        // Try to get equipped weapon damage from equipmentJson
        val weaponDamage = getEquippedWeaponDamage(character) ?: Pair(1, 4) // default 1d4 (unarmed)
        val (numDice, baseDie) = weaponDamage
        var damageTotal = DiceService.rollMultiple(numDice, baseDie).total

        // Fighting style damage bonus
        val fightingStyle = character.fightingStyle ?: ""
        // Great Weapon rerolls apply when any equipped item is a listed great weapon or when the
        // style is "great_weapon".
        val isGreatWeapon = isEquippedWithGreatWeapon(character) || fightingStyle == "great_weapon"
        
        // Dueling fighting style: +2 damage
        val hasDueling = fightingStyle == "dueling"
        // Dueling and Great Weapon are exclusive, and Dueling wins. The reroll happens once and
        // its result replaces the first total even when it is lower.
        if (hasDueling) {
            damageTotal += 2
        } else if (isGreatWeapon && damageTotal <= 2) {
            // Great Weapon fighting style: reroll a damage total of 2 or less and use new result
            damageTotal = DiceService.rollMultiple(numDice, baseDie).total
        }

        // Class-specific damage bonuses
        var classDamageBonus = 0

        // 野蛮人：狂暴加成 — When raging, add bonus damage based on level:
        // Level 1-8: +2, Level 9-15: +3, Level 16+: +4
        if (character.characterClass == "野蛮人") {
            // Rage adds +2 at levels 1-8, +3 at 9-15 and +4 at 16 and above.
            if (character.hasActiveEffect("rage", currentActionTimestamp)) {
                classDamageBonus += when {
                    character.level >= 16 -> 4
                    character.level >= 9 -> 3
                    else -> 2
                }
            }
        }

        // 游荡者：偷袭伤害 — When sneak attack conditions are met (advantage or ally present),
        // add sneak attack dice: ceil(level/2)d6 bonus damage
        if (character.characterClass == "游荡者") {
            if (hasActiveSneakAttackConditions(character)) {
                // Integer division gives ceil(level/2), e.g. level 5 gives (5+1)/2 = 3d6 and level
                // 4 gives 2d6.
                val sneakDice = (character.level + 1) / 2
                val sneakRoll = DiceService.rollMultiple(sneakDice, 6)
                classDamageBonus += sneakRoll.total
            }
        }

        // Ranged/finesse weapons use the higher of STR or DEX modifier
        val weaponAbilityMod = if (isEquippedWeaponFinesseOrRanged(character)) {
            max(strMod, dexMod)
        } else strMod

        return damageTotal + weaponAbilityMod + classDamageBonus + character.getActiveDamageBonus(currentActionTimestamp)
    }

    /** Check if the character has a great weapon equipped (greatsword, greataxe, etc.) */
    private fun isEquippedWithGreatWeapon(character: DndCharacter): Boolean {
        try {
            val equipJson = character.equipmentJson ?: return false
            if (equipJson.isNullOrBlank()) return false
            val equipment = AbilityResolver.parseInventory(equipJson)
            // Check if any equipment matches a great weapon ID
            val greatWeaponIds = setOf("glaive", "greataxe", "greatsword", "halberd", "maul", "pike",
                "heavy_crossbow", "longbow", "greatclub")
            // Equipment entries are matched by weapon name, and then the matched weapon's id is
            // checked against the set.
            val weapons = EquipmentData.allWeapons
            for (itemName in equipment) {
                val matchedWeapon = weapons.find { it.name == itemName }
                if (matchedWeapon != null && matchedWeapon.id in greatWeaponIds) return true
            }
        } catch (_: Exception) {}
        return false
    }

    /** Get the base damage dice for the equipped weapon */
    private fun getEquippedWeaponDamage(character: DndCharacter): Pair<Int, Int>? {
        try {
            val equipJson = character.equipmentJson ?: return null
            if (equipJson.isNullOrBlank()) return null
            val equipment = AbilityResolver.parseInventory(equipJson)
            val weapons = EquipmentData.allWeapons
            for (itemName in equipment) {
                val matchedWeapon = weapons.find { it.name == itemName }
                if (matchedWeapon != null) {
                    // Parse damage string like "1d8", "2d6", etc.
                    return parseDamageDice(matchedWeapon.damage)
                }
            }
        } catch (_: Exception) {}
        return null
    }

    /** Parse damage dice string (e.g. "1d8") into Pair(count, sides) */
    private fun parseDamageDice(damageStr: String): Pair<Int, Int>? {
        val regex = Regex("""(\d+)d(\d+)""")
        // find takes the first NdM anywhere in the string, so "1d8 slashing" gives (1, 8). No
        // match returns null.
        val match = regex.find(damageStr) ?: return null
        // An oversized digit run throws here, and the caller's catch turns that into null.
        val count = match.groupValues[1].toInt()
        val sides = match.groupValues[2].toInt()
        return Pair(count, sides)
    }

    /** Check if equipped weapon is finesse or ranged (uses higher of STR/DEX) */
    private fun isEquippedWeaponFinesseOrRanged(character: DndCharacter): Boolean {
        try {
            val equipJson = character.equipmentJson ?: return false
            if (equipJson.isNullOrBlank()) return false
            val equipment = AbilityResolver.parseInventory(equipJson)
            val weapons = EquipmentData.allWeapons
            for (itemName in equipment) {
                val matchedWeapon = weapons.find { it.name == itemName }
                if (matchedWeapon != null) {
                    val properties = matchedWeapon.properties
                    if (properties.isNotEmpty()) {
                        if (properties.any { it == WeaponProperty.FINESSE || it == WeaponProperty.RANGE || it == WeaponProperty.THROWN }) {
                            return true
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return false
    }

    /**
     * Check if sneak attack conditions are met:
     * the character has an active advantage effect, OR the ally is present and alive
     */
    private fun hasActiveSneakAttackConditions(character: DndCharacter): Boolean {
        // Check if character has advantage effect active
        if (character.hasActiveEffect("advantage", currentActionTimestamp)) {
            return true
        }
        // Check if an ally (doll character) is present and alive
        if (isAllyNearbyTarget()) {
            return true
        }
        return false
    }

    /** Check if the ally/doll character is present and alive (nearby) */
    private fun isAllyNearbyTarget(): Boolean {
        // The ally counts as present whenever it exists with HP above 0; no position is checked.
        val ally = _dollCharacter.value ?: return false
        return ally.currentHp > 0
    }

    // ===== Character State Snapshot Builder =====

    /** Build a CharacterStateSnapshot from current character for AI inclusion */
    private fun buildCharacterStateSnapshot(character: DndCharacter?): CharacterStateSnapshot {
        // This fallback snapshot stands in for a missing character, with every stat at 10 and no
        // slots or effects.
        if (character == null) {
            return CharacterStateSnapshot(
                name = "未知",
                level = 1,
                currentHp = 10,
                maxHp = 10,
                ac = 10,
                strength = 10, dexterity = 10, constitution = 10,
                intelligence = 10, wisdom = 10, charisma = 10,
                spellSlots = emptyMap(),
                conditions = emptyList()
            )
        }

        // Extract spell slot current levels from spellcastingJson
        val spellSlots = mutableMapOf<String, Int>()
        try {
            val spellcastingJson = character.spellcastingJson
            if (!spellcastingJson.isNullOrBlank()) {
                val json = JSONObject(spellcastingJson)
                val currentMap = json.optJSONObject("spellSlotsCurrent")
                if (currentMap != null) {
                    // Only slot levels 1-3 are read. Absent keys read as -1 and are left out, so
                    // the map can be empty.
                    for (lvl in 1..3) {
                        val key = lvl.toString()
                        val remaining = currentMap.optInt(key, -1)
                        if (remaining >= 0) spellSlots["lvl$lvl"] = remaining
                    }
                }
            }
        } catch (_: Exception) {}

        return CharacterStateSnapshot(
            name = character.name,
            level = character.level,
            currentHp = character.currentHp,
            maxHp = character.maxHp,
            ac = character.currentAc,
            strength = character.strength,
            dexterity = character.dexterity,
            constitution = character.constitution,
            intelligence = character.intelligence,
            wisdom = character.wisdom,
            charisma = character.charisma,
            spellSlots = spellSlots,
            conditions = emptyList()
        )
    }

    // ===== Resource Consumption Helper =====

    /**
     * Consume a spell slot for a spell attack, then the first class resource
     * named in the request reason. Persists and publishes the character if it changed.
     */
    private suspend fun consumeResourceForCheck(request: DiceRequestMessage) {
        // Without a player character, nothing is consumed or persisted.
        val playerChar = _playerCharacter.value ?: return

        var updated = playerChar

        if (request.checkType == "spell_attack") {
            // Detect spell level from reason text
            val level = detectSpellLevelFromInput(request.reason)
            // When no spell level is detected (0), no slot is consumed, but the class resource
            // checks below still run.
            if (level > 0) {
                updated = tryConsumeSpellSlot(updated, level)
            }
        }

        // Also check for class-specific resource consumption based on action type;
        // only the first matching resource is consumed
        // Second Wind (战士 bonus action heal)
        if (request.reason.contains("回气", ignoreCase = true) ||
            request.reason.contains("第二风", ignoreCase = true) ||
            request.reason.contains("Second Wind", ignoreCase = true)) {
            // A spell attack can spend both a spell slot and one class resource in the same call.
            updated = tryConsumeClassResourceAsMpSp(updated, "secondWind")
        }

        // Action Surge (战士 extra action)
        else if (request.reason.contains("动作如潮", ignoreCase = true) ||
            request.reason.contains("动作激增", ignoreCase = true) ||
            request.reason.contains("Action Surge", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "actionSurge")
        }

        // Rage (野蛮人)
        else if (request.reason.contains("狂暴", ignoreCase = true) ||
            request.reason.contains("Rage", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "rageCount")
        }

        // Ki Points (武僧)
        else if (request.reason.contains("真气", ignoreCase = true) ||
            request.reason.contains("气点", ignoreCase = true) ||
            request.reason.contains("Ki", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "kiPoints")
        }

        // Channel Divinity (牧师)
        else if (request.reason.contains("引导神力", ignoreCase = true) ||
            request.reason.contains("Channel Divinity", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "channelDivinity")
        }

        // Divine Sense (圣武士)
        else if (request.reason.contains("神圣感知", ignoreCase = true) ||
            request.reason.contains("Divine Sense", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "divineSense")
        }

        // Lay on Hands (圣武士)
        else if (request.reason.contains("圣疗", ignoreCase = true) ||
            request.reason.contains("Lay On Hands", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "layOnHands")
        }

        // Bardic Inspiration (游吟诗人)
        else if (request.reason.contains("吟游激励", ignoreCase = true) ||
            request.reason.contains("Bardic Inspiration", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "bardicInspiration")
        }

        // Sorcery Points (术士)
        else if (request.reason.contains("术法点", ignoreCase = true) ||
            request.reason.contains("Sorcery Point", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "sorceryPoints")
        }

        // Wild Shape (德鲁伊)
        else if (request.reason.contains("荒野形态", ignoreCase = true) ||
            request.reason.contains("Wild Shape", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "wildShape")
        }

        // Cunning Action (游荡者 bonus action)
        else if (request.reason.contains("灵巧动作", ignoreCase = true) ||
            request.reason.contains("Cunning Action", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "cunningAction")
        }

        // Uncanny Dodge (游荡者 reaction)
        else if (request.reason.contains("直觉闪避", ignoreCase = true) ||
            request.reason.contains("Uncanny Dodge", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "uncannyDodge")
        }

        // Indomitable (战士)
        else if (request.reason.contains("不屈", ignoreCase = true) ||
            request.reason.contains("Indomitable", ignoreCase = true)) {
            updated = tryConsumeClassResourceAsMpSp(updated, "indomitable")
        }

        // Update state if changed
        if (updated !== playerChar) {
            // The repository is written before the flow is published, so if the write throws,
            // observers keep the previous character.
            characterRepository.updateCharacter(updated)
            _playerCharacter.value = updated
        }
    }

    /**
     * Returns false only when a spell was detected and the character lacks the MP to pay for it.
     * No spell and no loaded character both return true, so the input goes through.
     */
    private suspend fun tryConsumeSpellForUserInput(userInput: String): Boolean {
        val spellLevel = detectSpellLevelFromInput(userInput)
        if (spellLevel < 1) return true

        val character = _playerCharacter.value ?: return true
        // Failure is detected by reference identity: tryConsumeSpellSlot returns the very same
        // instance when nothing was deducted.
        val updated = tryConsumeSpellSlot(character, spellLevel)
        if (updated === character) {
            Log.w(TAG, "法术位不足，无法施放${spellLevel}环法术: \"$userInput\"")
            return false
        }

        // The updated character is persisted first, and then published to the in-memory state.
        characterRepository.updateCharacter(updated)
        _playerCharacter.value = updated
        return true
    }

    private suspend fun tryConsumeClassResourceForUserInput(userInput: String): Boolean {
        val character = _playerCharacter.value ?: return true
        val resourceType = detectClassResourceFromInput(userInput) ?: return true
        // As with spells, getting back the same instance means the resource could not be paid.
        val updated = tryConsumeClassResourceAsMpSp(character, resourceType)
        if (updated === character) {
            val cost = getClassResourceMpSpCost(resourceType)
            // A cost whose first element is "mp" is labelled as magic, and any other type as
            // stamina.
            val resLabel = if (cost == null) "无需消耗" else {
                ("${if (cost.first == "mp") "魔力" else "体力"}不足")
            }
            Log.w(TAG, "资源不足[${getClassResourceDisplayName(resourceType)}] $resLabel: \"$userInput\"")
            return false
        }

        characterRepository.updateCharacter(updated)
        _playerCharacter.value = updated
        val cost = getClassResourceMpSpCost(resourceType)
        if (cost != null) {
            val costLabel = ("${if (cost.first == "mp") "魔力" else "体力"} -${cost.second}")
        }
        return true
    }

    private fun detectClassResourceFromInput(input: String): String? {
        val lower = input.lowercase()
        // The first matching branch wins, so input that names several features resolves to the
        // earliest one listed here.
        return when {
            "回气" in lower || "第二风" in lower || "second wind" in lower -> "secondWind"
            "动作如潮" in lower || "动作激增" in lower || "action surge" in lower -> "actionSurge"
            "狂暴" in lower || "rage" in lower -> "rageCount"
            "气点" in lower || "真气" in lower || "ki" in lower -> "kiPoints"
            "引导神力" in lower || "channel divinity" in lower -> "channelDivinity"
            "神圣感知" in lower || "divine sense" in lower -> "divineSense"
            "圣疗" in lower || "lay on hands" in lower -> "layOnHands"
            "吟游激励" in lower || "bardic inspiration" in lower -> "bardicInspiration"
            "术法点" in lower || "sorcery point" in lower -> "sorceryPoints"
            "荒野形态" in lower || "wild shape" in lower -> "wildShape"
            "灵巧动作" in lower || "cunning action" in lower -> "cunningAction"
            "直觉闪避" in lower || "uncanny dodge" in lower -> "uncannyDodge"
            "不屈" in lower || "indomitable" in lower -> "indomitable"
            else -> null
        }
    }

    private fun getClassResourceDisplayName(resourceType: String): String {
        return when (resourceType) {
            "secondWind" -> "回气"
            "actionSurge" -> "动作如潮"
            "rageCount" -> "狂暴"
            "kiPoints" -> "体力"
            "channelDivinity" -> "引导神力"
            "divineSense" -> "神圣感知"
            "layOnHands" -> "圣疗"
            "bardicInspiration" -> "吟游激励"
            "sorceryPoints" -> "魔力"
            "wildShape" -> "荒野形态"
            "cunningAction" -> "灵巧动作"
            "uncannyDodge" -> "直觉闪避"
            "indomitable" -> "不屈"
            else -> "技能"
        }
    }

    /**
     * Returns 0 when no level is found. Cantrips also map to 0, so the caller charges nothing for
     * them.
     */
    private fun detectSpellLevelFromInput(input: String): Int {
        val directLevelPatterns = listOf(
            Regex("""(\d+)\s*环"""),
            Regex("""(\d+)\s*级\s*法"""),
            Regex("""lv(?:l|l\.?\s*)?(\d+)""", RegexOption.IGNORE_CASE),
            Regex("""level\s*(\d+)""", RegexOption.IGNORE_CASE)
        )

        // Explicit level patterns take priority over spell names, and they are tried in list
        // order. An unparsable number, such as one that overflows Int, yields 0.
        for (pattern in directLevelPatterns) {
            val match = pattern.find(input)
            if (match != null) {
                return match.groupValues[1].toIntOrNull() ?: 0
            }
        }

        val casterKeywords = listOf("施放", "释放", "施法", "使用法术", "cast", "施展", "使用")
        val hasCasterKeyword = casterKeywords.any { input.contains(it, ignoreCase = true) }

        val spellNameLevels = mapOf(
            "法师之手" to 0, "光亮术" to 0, "魔法伎俩" to 0, "冷冻射线" to 0,
            "火焰箭" to 0, "毒气喷射" to 0, "电爪" to 0, "次级幻影" to 0,
            "传讯术" to 0, "修复术" to 0, "奇术" to 0, "亡灵之触" to 0,
            "魔法飞弹" to 1, "护盾术" to 1, "燃烧之手" to 1, "七彩喷射" to 1,
            "命令术" to 1, "通晓语言" to 1, "治愈术" to 1, "疗伤术" to 1,
            "侦测魔法" to 1, "羽落术" to 1, "云雾术" to 1, "跳跃术" to 1,
            "大步奔行" to 1, "防护善恶" to 1, "防护邪恶" to 1, "雷鸣波" to 1,
            "塔莎狂笑术" to 1, "睡眠术" to 1, "魅惑人类" to 1, "惊恐术" to 1,
            "油腻术" to 1, "鉴定术" to 1,
            "迷踪步" to 2, "隐形术" to 2, "镜影术" to 2, "灼热射线" to 2,
            "暗示术" to 2, "人类定身术" to 2, "黑暗术" to 2, "蛛网术" to 2,
            "诚实之域" to 2, "造风术" to 2, "敲击术" to 2, "浮空术" to 2,
            "火球术" to 3, "闪电束" to 3, "飞行术" to 3, "加速术" to 3,
            "缓慢术" to 3, "防护能量" to 3, "解除魔法" to 3, "反制法术" to 3,
            "恐惧术" to 3, "假死术" to 3, "闪现术" to 3,
            "冰风暴" to 4, "火墙术" to 4, "任意门" to 4, "变形术" to 4,
            "石肤术" to 4, "困惑术" to 4, "枯萎术" to 4,
            "寒冰锥" to 5, "死云术" to 5, "支配人类" to 5, "力墙术" to 5
        )

        // mapOf keeps insertion order, so when several spell names appear, the first one listed
        // here decides the level.
        for ((spellName, level) in spellNameLevels) {
            if (spellName in input) return level
        }

        return 0
    }

    /**
     * The cost is MP equal to the spell level. For example, with 5 MP and a level 3 spell, 2 MP
     * remain.
     */
    private fun tryConsumeSpellSlot(character: DndCharacter, level: Int): DndCharacter {
        if (level <= 0) return character
        if (character.mpCurrent < level) {
            Log.w(TAG, "MP不足: 当前${character.mpCurrent}, 需要$level")
            return character
        }
        return character.copy(mpCurrent = character.mpCurrent - level)
    }

    // ==================== MP/SP 处理 ====================
    /**
     * 根据职能资源类型返回对应的冷却技能 ID
     */
    private fun getCooldownSkillId(resourceType: String): String? {
        return when (resourceType) {
            "divineSense" -> "divine_sense"
            "indomitable" -> "indomitable"
            else -> null
        }
    }

    /**
     * 为资源添加冷却使用计数（使用计数法）
     *
     * - 首次使用：创建 CooldownEntry（usedCount = 1）
     * - 已有条目：usedCount 递增 1
     * - 已耗尽（isExhausted）：不再递增
     */
    private fun consumeCooldown(character: DndCharacter, skillId: String): DndCharacter {
        // A skill id with no cooldown definition records nothing and returns the character as
        // given.
        val cooldownDef = CoolDownAbilityData.allCoolDowns
            .find { it.id == skillId } ?: return character

        val gson = Gson()
        val listType = object : TypeToken<MutableList<CooldownEntry>>() {}.type
        val cooldowns = if (character.cooldownsJson != null) {
            try {
                gson.fromJson<MutableList<CooldownEntry>>(character.cooldownsJson, listType)
            } catch (e: Exception) {
                mutableListOf()
            }
        } else {
            mutableListOf()
        }

        val existingIndex = cooldowns.indexOfFirst { it.skillId == skillId }
        if (existingIndex >= 0) {
            val entry = cooldowns[existingIndex]
            // Once an entry is exhausted its count stops growing until it is recovered elsewhere.
            if (!entry.isExhausted()) {
                cooldowns[existingIndex] = entry.copy(usedCount = entry.usedCount + 1)
            }
        } else {
            // A first use copies maxUses and recoverOn from the definition and starts the count at
            // 1.
            cooldowns.add(
                CooldownEntry(
                    skillId = skillId,
                    maxUses = cooldownDef.maxUses,
                    usedCount = 1,
                    resetOn = cooldownDef.recoverOn
                )
            )
        }

        // Produces a new character, so the caller must store the result for the use to count.
        return character.copy(cooldownsJson = gson.toJson(cooldowns))
    }

    /**
     * 尝试消耗职能资源：
     * - 有 MP/SP 消耗的资源：余量足够时扣减对应值，不足时不变
     * - divineSense / indomitable：记录冷却使用次数
     */
    private fun tryConsumeClassResourceAsMpSp(character: DndCharacter, resourceType: String): DndCharacter {
        val costResult = getClassResourceMpSpCost(resourceType)

        // MP/SP 直接扣减
        if (costResult != null) {
            val (fluxType, cost) = costResult
            return when (fluxType) {
                "mp" -> {
                    // No partial deduction: with too little MP the character comes back unchanged,
                    // so callers can only tell success by comparing. Example: channelDivinity
                    // costs 2 MP, so mpCurrent 3 becomes 1, while mpCurrent 1 stays 1.
                    if (character.mpCurrent < cost) return character
                    character.copy(mpCurrent = character.mpCurrent - cost)
                }
                "sp" -> {
                    if (character.spCurrent < cost) return character
                    character.copy(spCurrent = character.spCurrent - cost)
                }
                else -> character
            }
        }

        // 冷却技能：扣子资源类型追踪（divineSense/indomitable）
        val skillId = getCooldownSkillId(resourceType)
        // This is reached only for resources with no MP/SP cost, so one resource never both spends
        // points and counts a use.
        if (skillId != null) {
            return consumeCooldown(character, skillId)
        }

        return character
    }

    /**
     * 返回职能资源对应的 MP/SP 消耗（类型 to 数值），无此类消耗时返回 null
     */
    private fun getClassResourceMpSpCost(resourceType: String): Pair<String, Int>? {
        return when (resourceType) {
            "bardicInspiration" -> "sp" to 1
            "rageCount" -> "sp" to 2
            "layOnHands" -> "mp" to 1
            "channelDivinity" -> "mp" to 2
            "secondWind" -> "sp" to 1
            "actionSurge" -> "sp" to 2
            "kiPoints" -> "sp" to 1
            "sorceryPoints" -> "mp" to 1
            "wildShape" -> "sp" to 2
            "cunningAction" -> "sp" to 1
            "divineSense", "indomitable", "uncannyDodge" -> null
            else -> null
        }
    }

    // ==================== 骰子结果格式化 ====================

    private fun formatAiDiceResult(aiDice: AiDiceRoll): String {
        return when (aiDice.type) {
            "attack", "spell_attack" -> buildString {
                append("🎯 ${aiDice.actor}: d20(${aiDice.roll}) + ${aiDice.modifier} = ${aiDice.total}")
                aiDice.targetAc?.let { append(" (AC$it)") }
                // When hit is null, neither a hit nor a miss marker is shown.
                append(if (aiDice.hit == true) " ✅命中" else if (aiDice.hit == false) " ❌未命中" else "")
                aiDice.damage?.let { append(" | 🗡️ ${it}点伤害") }
            }
            "damage" -> "🗡️ ${aiDice.actor}: ${aiDice.damage ?: 0}点伤害"
            "skill_check", "saving_throw" -> buildString {
                append("🎲 ${aiDice.actor}: d20(${aiDice.roll}) + ${aiDice.modifier} = ${aiDice.total}")
                aiDice.targetDc?.let { append(" (DC$it)") }
            }
            else -> "🎲 ${aiDice.actor}: ${aiDice.roll} + ${aiDice.modifier} = ${aiDice.total}"
        }
    }

    // ==================== 行动结算 ====================

    private fun createDialogueMessage(
        dollId: String,
        speaker: String,
        content: String,
        faction: String,
        title: String
    ): Message {
        val dialogueData = mapOf(
            "speaker" to speaker,
            "content" to content,
            "faction" to faction,
            "title" to title
        )
        return Message(
            id = UUID.randomUUID().toString(),
            dollId = dollId,
            content = content,
            isUser = false,
            messageType = MessageType.NPC_DIALOGUE,
            senderName = speaker,
            messageSubtype = MessageSubtype.ACTION_RESULT,
            metadataJson = Gson().toJson(dialogueData),
            timestamp = System.currentTimeMillis()
        )
    }

    private suspend fun generateNarrativeAiResponseWithDice(
        diceResult: DiceResultMessage,
        dollId: String
    ): Message {
        // The story may still be null and is passed on unchanged; without a player character the
        // call fails.
        val player = requireNotNull(_playerCharacter.value) { "没有玩家角色" }
        val story = _currentStory.value
        val conversationMessages = buildConversationMessages()

        // 构造工具结果文本
        val gson = Gson()
        val toolResultText = "【检定结果】${gson.toJson(diceResult)}"

        val followUpResponse = dndAiService.generateCheckFollowUp(
            dmName = "主持人",
            story = story,
            character = player,
            checkFeedback = toolResultText,
            conversationMessages = conversationMessages
        )

        // Unlike dialogue messages, metadataJson holds the raw reply text rather than a JSON map.
        return Message(
            id = UUID.randomUUID().toString(),
            dollId = dollId,
            content = followUpResponse,
            isUser = false,
            messageType = MessageType.NARRATION,
            messageSubtype = MessageSubtype.ACTION_RESULT,
            timestamp = System.currentTimeMillis(),
            metadataJson = followUpResponse
        )
    }

    /**
     * Wait for the pending AI response to a dice roll.
     */
    suspend fun awaitPendingDiceAiResponse(): List<Message> {
        // Pending state is consumed once. It is cleared before the AI call, so a repeat call
        // returns an empty list, as does a call with no result or doll id.
        val diceResult = pendingDiceResult ?: return emptyList()
        val diceRequest = pendingDiceRequest
        val dollId = pendingDiceDollId ?: return emptyList()
        
        // Clear pending state
        pendingDiceResult = null
        pendingDiceRequest = null
        pendingDiceDollId = null
        
        val messages = mutableListOf<Message>()
        
        try {
            val aiResponseDeferred = CoroutineScope(Dispatchers.IO).async {
                generateNarrativeAiResponseWithDice(diceResult, dollId)
            }
            val startTime = System.currentTimeMillis()
            
            val narrativeResponse = aiResponseDeferred.await()
            val elapsed = System.currentTimeMillis() - startTime
            // Pads the wait so the dice result is held at least 4000 ms in total. A reply that
            // took 1500 ms waits another 2500 ms. The failure path adds no padding.
            if (elapsed < MIN_THINK_DELAY_MS) {
                kotlinx.coroutines.delay(MIN_THINK_DELAY_MS - elapsed)
            }
            
            // Apply damage to target character if applicable
            val targetDisplay = if (diceRequest?.checkType == "attack" || diceRequest?.checkType == "spell_attack") {
                // Attack checks show the target AC and other checks show a positive DC. 10 is
                // shown when the relevant value is missing.
                diceRequest?.targetAc ?: 10
            } else if ((diceRequest?.dc ?: 0) > 0) {
                diceRequest!!.dc
            } else {
                10
            }
            
            // HP changes only on a success with positive damage and a non-blank target whose name
            // exactly matches a character of the current story. Otherwise the suffix is null and
            // nothing is written.
            val hpChangeInfo = if (diceResult.success && diceResult.damage != null && (diceResult.damage ?: 0) > 0) {
                val damage = diceResult.damage ?: 0
                val targetName = diceRequest?.target?.takeIf { it.isNotBlank() }
                if (targetName != null) {
                    // With no current story the lookup list is empty, so no character is updated.
                    val storyId = _currentStory.value?.id
                    val characters = if (storyId != null) characterRepository.getCharactersByStory(storyId) else emptyList()
                    val targetChar = characters.find { it.name == targetName }
                    if (targetChar != null) {
                        val currentHp = targetChar.currentHp
                        // Clamped to 0..maxHp. With 7 HP, 12 damage and maxHp 20, the target drops
                        // to 0, not -5.
                        val newHp = (currentHp - damage).coerceIn(0, targetChar.maxHp)
                        val updatedChar = targetChar.copy(currentHp = newHp)
                        characterRepository.updateCharacter(updatedChar)
                        " (剩余生命: $newHp/${targetChar.maxHp})"
                    } else null
                } else null
            } else null
            
            // Display dice result
            val diceResultMsg = buildString {
                append("🎯 骰点结果：${diceResult.total}")
                append(if (diceResult.success) ">=" else "<")
                append("$targetDisplay ")
                append(if (diceResult.success) "✅ 成功" else "❌ 失败")
                if (diceResult.critical) append(" 🔥 暴击！")
                diceResult.damage?.let { append(" | 伤害：$it") }
                hpChangeInfo?.let { append(it) }
            }
            // Added before the narration so the roll appears first.
            messages.add(createNarrationMessage(dollId, diceResultMsg, MessageSubtype.DICE_ROLL))
            
            // Parse and display AI response
            val contentForParser = narrativeResponse.metadataJson ?: narrativeResponse.content
            // metadataJson is parsed in preference to content. Any result other than Narration
            // falls back to the raw reply, which is dropped if its content is blank.
            when (val parseResult = NarrativeMessageParser.parse(contentForParser)) {
                is NarrativeMessageParser.ParseResult.Narration -> {
                    messages.addAll(displayNarration(parseResult.message, dollId))
                }
                else -> {
                    if (narrativeResponse.content.isNotBlank()) {
                        // Stamped after the dice result: the reply was made before the think delay
                        messages.add(narrativeResponse.copy(timestamp = messages.last().timestamp + 1))
                    }
                }
            }
            
        } catch (e: Exception) {
            android.util.Log.e(TAG, "获取骰子AI回复失败", e)
            
            // Even on failure, apply damage and show dice result
            val targetDisplay = if (diceRequest?.checkType == "attack" || diceRequest?.checkType == "spell_attack") {
                diceRequest?.targetAc ?: 10
            } else if ((diceRequest?.dc ?: 0) > 0) {
                diceRequest!!.dc
            } else {
                10
            }
            
            val hpChangeInfo = if (diceResult.success && diceResult.damage != null && (diceResult.damage ?: 0) > 0) {
                val damage = diceResult.damage ?: 0
                val targetName = diceRequest?.target?.takeIf { it.isNotBlank() }
                if (targetName != null) {
                    val storyId = _currentStory.value?.id
                    val characters = if (storyId != null) characterRepository.getCharactersByStory(storyId) else emptyList()
                    val targetChar = characters.find { it.name == targetName }
                    if (targetChar != null) {
                        val currentHp = targetChar.currentHp
                        val newHp = (currentHp - damage).coerceIn(0, targetChar.maxHp)
                        val updatedChar = targetChar.copy(currentHp = newHp)
                        characterRepository.updateCharacter(updatedChar)
                        " (剩余生命: $newHp/${targetChar.maxHp})"
                    } else null
                } else null
            } else null
            
            val diceResultMsg = buildString {
                append("🎯 骰点结果：${diceResult.total}")
                append(if (diceResult.success) ">=" else "<")
                append("$targetDisplay ")
                append(if (diceResult.success) "✅ 成功" else "❌ 失败")
                if (diceResult.critical) append(" 🔥 暴击！")
                diceResult.damage?.let { append(" | 伤害：$it") }
                hpChangeInfo?.let { append(it) }
            }
            messages.add(createNarrationMessage(dollId, diceResultMsg, MessageSubtype.DICE_ROLL))
            
            messages.add(createNarrationMessage(dollId, "⚠️ AI响应超时，请稍后重试。", MessageSubtype.SYSTEM_INFO))
        }
        
        return messages
    }

    /**
     * Applies the HP/MP/SP changes in [delta] to the player and to the characters of the current story,
     * saves them, and returns messages describing the changes. Unknown characters are created with
     * estimated stats.
     */
    private suspend fun applyDelta(delta: Map<String, NpcStateDelta>): List<String> {
        val messages = mutableListOf<String>()
        val player = _playerCharacter.value
        val storyId = _currentStory.value?.id
        // NPCs are loaded once, before the loop. Characters created below are not added to this
        // list.
        val existingNpcs = storyId?.let { characterRepository.getCharactersByStory(it) } ?: emptyList()

        for ((name, npcDelta) in delta) {
            when {
                name == "player" && player != null -> {
                    // Each change builds on the previous one so that earlier changes are not overwritten
                    var current: DndCharacter = player
                    npcDelta.hp?.let { hpChange ->
                        val newHp = (player.currentHp + hpChange).coerceIn(0, player.maxHp)
                        val updatedPlayer = current.copy(currentHp = newHp)
                        current = updatedPlayer
                        _playerCharacter.value = updatedPlayer
                        // Each stat that changes is saved and emitted on its own, so one delta can
                        // cause up to three writes.
                        characterRepository.updateCharacter(updatedPlayer)
                        // A change of zero still saves the character but adds no message.
                        if (hpChange < 0) {
                            messages.add("❤️ 你受到 ${-hpChange} 点伤害 (生命: $newHp/${player.maxHp})")
                        } else if (hpChange > 0) {
                            messages.add("💚 你恢复 $hpChange 点血量 (血量: $newHp/${player.maxHp})")
                        }
                        // This is checked after every HP change, so a character already at 0 who
                        // takes more damage gets this message again.
                        if (newHp <= 0) {
                            messages.add("💀 你的血量归零！")
                        }
                    }
                    npcDelta.mp?.let { mpChange ->
                        val newMp = (player.mpCurrent + mpChange).coerceIn(0, player.mpMax)
                        val updatedPlayer = current.copy(mpCurrent = newMp)
                        current = updatedPlayer
                        _playerCharacter.value = updatedPlayer
                        characterRepository.updateCharacter(updatedPlayer)
                        if (mpChange < 0) {
                            messages.add("🔮 魔力消耗 ${-mpChange} 点 (MP: $newMp/${player.mpMax})")
                        } else if (mpChange > 0) {
                            messages.add("✨ 魔力恢复 $mpChange 点 (MP: $newMp/${player.mpMax})")
                        }
                    }
                    npcDelta.sp?.let { spChange ->
                        val newSp = (player.spCurrent + spChange).coerceIn(0, player.spMax)
                        val updatedPlayer = current.copy(spCurrent = newSp)
                        current = updatedPlayer
                        _playerCharacter.value = updatedPlayer
                        characterRepository.updateCharacter(updatedPlayer)
                        if (spChange < 0) {
                            messages.add("⚔️ 体力消耗 ${-spChange} 点 (SP: $newSp/${player.spMax})")
                        } else if (spChange > 0) {
                            messages.add("💪 体力恢复 $spChange 点 (SP: $newSp/${player.spMax})")
                        }
                    }
                }
                else -> {
                    // Non-player entries only apply HP. Their mp and sp values are ignored.
                    npcDelta.hp?.let { hpChange ->
                        val existingChar = existingNpcs.firstOrNull { it.name == name }
                        if (existingChar != null) {
                            val newHp = (existingChar.currentHp + hpChange).coerceIn(0, existingChar.maxHp)
                            val updatedChar = existingChar.copy(currentHp = newHp)
                            characterRepository.updateCharacter(updatedChar)
                            if (hpChange < 0) {
                                messages.add("⚔️ $name 受到 ${-hpChange} 点伤害 (剩余生命: $newHp/${existingChar.maxHp})")
                            } else if (hpChange > 0) {
                                messages.add("💚 $name 恢复 $hpChange 点血量 (血量: $newHp/${existingChar.maxHp})")
                            }
                            if (newHp <= 0) {
                                messages.add("💀 $name 的血量归零！")
                            }
                        } else if (storyId != null) {
                            val (estimatedMaxHp, estimatedLevel, estimatedConstitution) = estimateMonsterHp(name, hpChange)
                            // A new NPC is assumed to start at full health. For example, an
                            // estimated max of 30 and a change of -8 gives 22/30, and any healing
                            // leaves it at max.
                            val newHp = (estimatedMaxHp + hpChange).coerceIn(0, estimatedMaxHp)
                            val newNpc = createGenericNpcCharacter(
                                storyId = storyId,
                                name = name,
                                maxHp = estimatedMaxHp,
                                currentHp = newHp,
                                level = estimatedLevel,
                                constitution = estimatedConstitution
                            )
                            characterRepository.createCharacter(newNpc)
                            if (hpChange < 0) {
                                messages.add("⚔️ $name 受到 ${-hpChange} 点伤害 (血量: $newHp/$estimatedMaxHp)")
                            } else if (hpChange > 0) {
                                messages.add("💚 $name 恢复 $hpChange 点血量 (血量: $newHp/$estimatedMaxHp)")
                            }
                            if (newHp <= 0) {
                                messages.add("💀 $name 的血量归零！")
                            }
                        }
                    }
                }
            }
        }
        return messages
    }

    /**
     * 基于怪物名称和 HP 估算自适应 (maxHp, level, conScore)
     */
    private fun estimateMonsterHp(name: String, hpDelta: Int): Triple<Int, Int, Int> {
        // Lowercasing lets the English keywords match any case; the Chinese keywords are
        // unaffected.
        val lower = name.lowercase()
        // 精确匹配常见怪物 (hitDice, level, conScore)
        val (hitDice, level, conScore) = when {
            lower.contains("老鼠") || lower.contains("rat")       -> Triple(4, 1, 8)
            lower.contains("蜘蛛") || lower.contains("spider")    -> Triple(4, 1, 10)
            lower.contains("蝙蝠") || lower.contains("bat")       -> Triple(4, 1, 8)
            // Ranged levels are re-rolled on every call, so the same name can yield different HP.
            lower.contains("地精") || lower.contains("goblin")    -> Triple(6, (1..2).random(), 10)
            lower.contains("狗头人") || lower.contains("kobold")  -> Triple(6, (1..2).random(), 8)
            lower.contains("史莱姆") || lower.contains("slime") || lower.contains("软泥") || lower.contains("ooze") -> Triple(6, (1..3).random(), 14)
            lower.contains("骷髅") || lower.contains("skeleton")   -> Triple(6, 1, 10)
            lower.contains("僵尸") || lower.contains("zombie")     -> Triple(6, 1, 12)
            lower.contains("兽人") || lower.contains("orc")        -> Triple(8, (1..2).random(), 12)
            lower.contains("豺狼人") || lower.contains("gnoll")    -> Triple(8, 2, 12)
            lower.contains("蜥蜴人") || lower.contains("lizardfolk") -> Triple(8, 2, 12)
            lower.contains("强盗") || lower.contains("bandit")    -> Triple(8, (1..2).random(), 10)
            lower.contains("守卫") || lower.contains("guard")     -> Triple(8, (1..2).random(), 10)
            lower.contains("邪教徒") || lower.contains("cultist") -> Triple(8, 1, 10)
            lower.contains("狼") || lower.contains("wolf")         -> Triple(8, 1, 12)
            lower.contains("熊地精") || lower.contains("bugbear")  -> Triple(10, 2, 14)
            lower.contains("兽人") && lower.contains("首领") ||
            lower.contains("orc") && lower.contains("chief")       -> Triple(10, 3, 14)
            lower.contains("食人魔") || lower.contains("ogre")     -> Triple(10, 4, 16)
            lower.contains("巨魔") || lower.contains("troll")      -> Triple(10, 5, 18)
            lower.contains("巨人") || lower.contains("giant")      -> Triple(12, (5..8).random(), 18)
            lower.contains("熊") || lower.contains("bear")         -> Triple(10, (1..2).random(), 14)
            lower.contains("狮") || lower.contains("lion") || lower.contains("豹") -> Triple(10, 1, 14)
            lower.contains("龙") || lower.contains("dragon") ||
            lower.contains("雏龙") || lower.contains("wyrmling")   -> Triple(12, (3..8).random(), 16)
            lower.contains("幽灵") || lower.contains("ghost") ||
            lower.contains("幽灵") || lower.contains("specter")    -> Triple(8, (2..4).random(), 10)
            lower.contains("巫妖") || lower.contains("lich")       -> Triple(8, 10, 16)
            lower.contains("吸血鬼") || lower.contains("vampire") -> Triple(8, 9, 16)
            else -> {
                // fallback: 使用 hpDelta 估算
                val dmg = if (hpDelta < 0) -hpDelta else 0
                // Only damage counts here: a non-negative hpDelta gives dmg 0 and level 1. For
                // example, hpDelta -12 gives dmg 12, level 3 and conScore 3 / 2 + 10 = 11.
                val fallbackLevel = if (dmg <= 5) 1
                else if (dmg <= 10) 2
                else if (dmg <= 15) 3
                else if (dmg <= 20) 4
                else if (dmg <= 30) 5
                else 6
                Triple(8, fallbackLevel, fallbackLevel / 2 + 10)
            }
        }
        val modCon = DiceService.getAbilityModifier(conScore)
        // D&D 5e: HP = (HD roll + CON mod) × level
        // Average HD roll per level: HD / 2 + 1
        val avgHpPerLevel = hitDice / 2 + 1 + modCon
        // The floor of 1 keeps a weak creature alive at creation even if a low CON modifier makes
        // the per-level average zero or negative. With a modifier of 0, a d6 at level 2 gives (6 /
        // 2 + 1) × 2 = 8.
        val maxHp = maxOf(1, avgHpPerLevel * level)
        return Triple(maxHp, level, conScore)
    }

    /**
     * 创建通用 NPC 角色
     */
    private fun createGenericNpcCharacter(
        storyId: String,
        name: String,
        maxHp: Int,
        currentHp: Int,
        level: Int = 1,
        constitution: Int = 10
    ): DndCharacter {
        // Each call makes a new id, and a character created with currentHp of 0 or less starts out
        // dead.
        return DndCharacter(
            id = UUID.randomUUID().toString(),
            storyId = storyId,
            characterType = "npc",
            name = name,
            race = "未知",
            subrace = null,
            characterClass = "平民",
            subclass = null,
            level = level,
            xp = 0,
            background = null,
            alignment = null,
            strength = 10,
            dexterity = 10,
            constitution = constitution,
            intelligence = 10,
            wisdom = 10,
            charisma = 10,
            maxHp = maxHp,
            currentHp = currentHp,
            tempHp = 0,
            baseAc = 10,
            currentAc = 10,
            speed = 30,
            proficiencyBonus = 2,
            saveProficienciesJson = "[]",
            skillProficienciesJson = "[]",
            inventoryJson = "[]",
            coinPurseJson = "{\"cp\":0,\"sp\":0,\"ep\":0,\"gp\":0,\"pp\":0}",
            backstory = null,
            conditions = emptyList(),
            spellcastingJson = "[]",
            relationshipsJson = "[]",
            status = if (currentHp <= 0) "dead" else "active",
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            skillExpertiseJson = null,
            equipmentJson = null,
            classResourcesJson = null,
            customDescription = null,
            currentLocation = null,
            activeQuestsJson = null,
            memoryOfPlayer = null,
            foreshadowingJson = null
        )
    }

    private fun migrateGoldFromCoinPurse(character: DndCharacter): DndCharacter {
        // A null or blank purse, unparsable JSON, or a gp of zero or less leaves the character
        // unchanged.
        val coinJson = character.coinPurseJson ?: return character
        if (coinJson.isBlank()) return character
        try {
            val gold = JSONObject(coinJson).optInt("gp", 0)
            if (gold > 0) {
                // Move the gold into the inventory and clear the coin purse
                return addItemToInventory(character, "金币", gold).copy(coinPurseJson = null)
            }
        } catch (_: Exception) { }
        return character
    }

    // Display name used for every coin type
    private fun getCoinDisplayName(coinType: String): String = "金币"

    // ── Inventory helpers ──

    private fun addItemToInventory(character: DndCharacter, item: String, quantity: Int = 1): DndCharacter {
        try {
            val invJson = character.inventoryJson
            // This path expects objects with a "name". A plain string array makes getJSONObject
            // throw, which sends the call to the legacy path.
            val jsonArray = if (invJson.isNullOrBlank()) JSONArray() else JSONArray(invJson)
            val items = mutableListOf<Pair<String, Int>>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // An entry without "quantity" counts as 1.
                items.add(obj.getString("name") to obj.optInt("quantity", 1))
            }
            // Items merge on an exact name match. If the stored list holds the same name twice,
            // only the first entry is increased.
            val idx = items.indexOfFirst { it.first == item }
            if (idx >= 0) {
                items[idx] = items[idx].first to (items[idx].second + quantity)
            } else {
                items.add(item to quantity)
            }
            val newArray = JSONArray()
            items.forEach { (name, qty) ->
                val e = JSONObject()
                e.put("name", name)
                e.put("quantity", qty)
                newArray.put(e)
            }
            return character.copy(inventoryJson = newArray.toString())
        } catch (e: Exception) {
            // The legacy path adds the item once and ignores quantity.
            return tryLegacyAddItemToInventory(character, item)
        }
    }

    private fun tryLegacyAddItemToInventory(character: DndCharacter, item: String): DndCharacter {
        return try {
            val existingJson = character.inventoryJson
            val jsonArray = if (existingJson.isNullOrBlank()) JSONArray() else JSONArray(existingJson)
            val existing = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                existing.add(jsonArray.getString(i))
            }
            existing.add(item)
            character.copy(inventoryJson = JSONArray(existing).toString())
        } catch (e: Exception) {
            // On any parse failure the item is not added and the character is returned as it was.
            character
        }
    }

    /** Собрать список имён игрока и NPC текущей истории (без повторов) */
    private suspend fun buildActorNameList(): List<String> {
        return buildList<String> {
            _playerCharacter.value?.name?.let { add(it) }
            // With no current story this returns from the whole function, so the result holds at
            // most the player's name and the repository is never queried.
            val storyId = _currentStory.value?.id ?: return distinct()
            // NPCs without a name are skipped; the outer distinct() drops an NPC whose name equals
            // the player's or another NPC's.
            characterRepository.getNPCsByStory(storyId).forEach { npc -> npc.name?.let { add(it) } }
        }.distinct()
    }

    // ── Вспомогательные функции ─────────────

    /** Удалить предмет из инвентаря (сначала точное совпадение имени, затем частичное) */
    private fun removeItemFromInventory(char: DndCharacter, item: String, amount: Int = 1): DndCharacter {
        val invJson = char.inventoryJson ?: return char
        // Any parse or format error yields the original character, so the removal silently does
        // nothing.
        return try {
            val arr = JSONArray(invJson)
            if (arr.length() == 0) return char

            // Inventory in object format { "name": "...", "quantity": N }
            if (arr.opt(0) is JSONObject) {
                val items = (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    // A missing quantity counts as 1. A missing name throws, leaving the character
                    // unchanged.
                    obj.getString("name") to obj.optInt("quantity", 1)
                }.toMutableList()
                // The exact match is case-sensitive. A case-insensitive substring match is tried
                // only when no exact name exists.
                val idx = items.indexOfFirst { it.first == item }
                if (idx >= 0) {
                    val (name, qty) = items[idx]
                    // The entry is removed once the quantity is used up: quantity 3, amount 1
                    // leaves 2; quantity 1, amount 2 removes the entry.
                    if (qty > amount) items[idx] = name to (qty - amount) else items.removeAt(idx)
                } else {
                    // Partial match
                    items.indexOfFirst { it.first.contains(item, ignoreCase = true) }.takeIf { it >= 0 }?.let { partialIdx ->
                        val (name, qty) = items[partialIdx]
                        if (qty > amount) items[partialIdx] = name to (qty - amount) else items.removeAt(partialIdx)
                    }
                }
                // Objects are rebuilt with only name and quantity, so any other keys on inventory
                // entries are dropped.
                char.copy(inventoryJson = JSONArray().apply {
                    items.forEach { (n, q) -> put(JSONObject().apply { put("name", n); put("quantity", q) }) }
                }.toString())
            } else {
                // String format
                val items = (0 until arr.length()).map { arr.getString(it) }.toMutableList()
                // In string format `amount` is ignored and exactly one occurrence is removed,
                // exact match first.
                if (!items.remove(item)) {
                    items.indexOfFirst { it.contains(item, ignoreCase = true) }.takeIf { it >= 0 }?.let { idx ->
                        items.removeAt(idx)
                    }
                }
                // Returns a modified copy; nothing is saved here, so the caller must persist it.
                char.copy(inventoryJson = JSONArray(items).toString())
            }
        } catch (e: Exception) { char }
    }

    /** Снять переданный item из equipmentSlotsJson */
    private fun unequipItemFromSlots(char: DndCharacter, item: String): DndCharacter {
        val slotsJson = char.equipmentSlotsJson ?: return char
        return try {
            val gson = Gson()
            // The JSON literal null parses to null and leaves the character unchanged.
            val slots = gson.fromJson(slotsJson, EquipmentSlots::class.java) ?: return char
            // Only the first matching slot in this order is cleared. An item named in both ring1
            // and ring2 leaves ring2 equipped.
            val updated = when {
                slots.mainHandMelee == item -> slots.copy(mainHandMelee = null)
                slots.offHandMelee == item -> slots.copy(offHandMelee = null)
                slots.mainHandRanged == item -> slots.copy(mainHandRanged = null)
                slots.offHandRanged == item -> slots.copy(offHandRanged = null)
                slots.head == item -> slots.copy(head = null)
                slots.body == item -> slots.copy(body = null)
                slots.legs == item -> slots.copy(legs = null)
                slots.hands == item -> slots.copy(hands = null)
                slots.feet == item -> slots.copy(feet = null)
                slots.neck == item -> slots.copy(neck = null)
                slots.ring1 == item -> slots.copy(ring1 = null)
                slots.ring2 == item -> slots.copy(ring2 = null)
                slots.back == item -> slots.copy(back = null)
                slots.waist == item -> slots.copy(waist = null)
                slots.instrument == item -> slots.copy(instrument = null)
                else -> return char
            }
            char.copy(equipmentSlotsJson = gson.toJson(updated))
        } catch (e: Exception) { char }
    }

    /** Рассчитать стоимость покупки очков (D&D 5e) */
    private fun calculatePointBuyCost(score: Int): Int =
        when (score) {
            // Point-buy cost from a base of 8. Scores 14 and 15 cost 2 per step, the rest 1. For
            // example, 15,14,13,12,10,8 costs 9+7+5+4+2+0 = 27, the full default budget. Scores
            // outside 9–15 cost 0.
            9 -> 1
            10 -> 2
            11 -> 3
            12 -> 4
            13 -> 5
            14 -> 7
            15 -> 9
            else -> 0
        }
}
