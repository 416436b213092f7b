package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.remote.api.ChatMessage
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.FeatData
import com.galderen.ai.dnd.data.MpSpCalculator
import com.galderen.ai.dnd.data.RaceData
import com.galderen.ai.dnd.data.SkillData
import com.galderen.ai.dnd.service.DiceService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val messageRepository: MessageRepository
) {

    // ============== 统一状态管理 ==============

    /** 当前 DND 故事游戏 (null = 未开始) */
    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)
    /**
     * One state object serves both character and doll creation. Because the handler is a
     * singleton, this state outlives a single creation flow.
     */
    private val creationState = CharacterCreationState()

    /** 构建结构化的对话历史列表 */
    private suspend fun buildConversationMessages(): List<ChatMessage> {
        // Any failure gives an empty list, so callers cannot tell an error apart from a story with
        // no messages.
        return try {
            val story = _currentStory.value ?: return emptyList()
            // Only the 20 most recent messages are read. They come newest first, which is why the
            // list is reversed below.
            val allMessages = messageRepository.getRecentMessagesByDollId(story.dollId, 20)
            if (allMessages.isEmpty()) return emptyList()
            // 反转为时间正序（从旧到新）
            val chronological = allMessages.reversed()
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
                    recentMessages.reversed().forEach { msg ->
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

        // This is the ability modifier, (score - 10) / 2. A missing score counts as 10. For
        // example, 14 gives +2 and 8 gives -1.
        val dexMod = ((creationState.abilityScores["dexterity"] ?: 10) - 10) / 2
        val conMod = ((creationState.abilityScores["constitution"] ?: 10) - 10) / 2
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
        val dexMod = (creationState.dollDexterity - 10) / 2
        val conMod = (creationState.dollConstitution - 10) / 2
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
            (creationState.dollCharisma - 10) / 2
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

}
