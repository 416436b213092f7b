package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.ui.components.NarrationMessageBuilder
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 负责处理 D&D 模式下的聊天逻辑（创建流程、叙事生成），并维护与该流程相关的状态。
 */
@Singleton
class DndChatHandler(
    private val storyRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    private val goalSystem: GoalSystem
) {
    // ==================== 状态管理 ====================

    private val _isDndMode = MutableStateFlow(false)
    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)
    private val _dollCharacter = MutableStateFlow<DndCharacter?>(null)
    
    /** 角色创建状态（属性、生成结果等） */
    private val creationState = CharacterCreationState() // 角色创建状态
    private val _dollCharacterName = MutableStateFlow("") // 人偶角色名字
    private val _activeDollId = MutableStateFlow<String?>(null)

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
}
