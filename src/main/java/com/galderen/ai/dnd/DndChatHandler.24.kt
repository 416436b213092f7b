package com.galderen.ai.dnd

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galderen.ai.data.local.entity.CooldownEntry
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.dnd.ai.DndAiService
import com.galderen.ai.dnd.data.CoolDownAbilityData
import com.galderen.ai.dnd.narrative.AiDiceRoll
import com.galderen.ai.dnd.narrative.DiceResultMessage
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val dndAiService: DndAiService,

) {
    // ========== 角色状态 ==========
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)

    // ========== 故事状态 ==========
    private val _currentStory = MutableStateFlow<DndStory?>(null)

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
        val cooldownDef = CoolDownAbilityData.getAllCoolDowns()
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
            if (!entry.isExhausted) {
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
                    recoverOn = cooldownDef.recoverOn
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
            type = MessageType.NPC_DIALOGUE,
            speaker = speaker,
            subtype = MessageSubtype.ACTION_RESULT,
            dialogueData = Gson().toJson(dialogueData),
            timestamp = System.currentTimeMillis()
        )
    }

    private suspend fun generateNarrativeAiResponseWithDice(
        diceResult: DiceResultMessage,
        dollId: String
    ): Message {
        // Player and story may still be null and are passed on unchanged.
        val player = _playerCharacter.value
        val story = _currentStory.value
        val conversationMessages = buildConversationMessages()

        // 构造工具结果文本
        val gson = Gson()
        val toolResultText = "【检定结果】${gson.toJson(diceResult)}"

        val followUpResponse = dndAiService.generateCheckFollowUp(
            dmCharacterName = "主持人",
            story = story,
            player = player,
            toolResultText = toolResultText,
            messages = conversationMessages
        )

        // Unlike dialogue messages, dialogueData holds the raw reply text rather than a JSON map.
        return Message(
            id = UUID.randomUUID().toString(),
            dollId = dollId,
            content = followUpResponse,
            isUser = false,
            type = MessageType.NARRATION,
            subtype = MessageSubtype.ACTION_RESULT,
            timestamp = System.currentTimeMillis(),
            dialogueData = followUpResponse
        )
    }
}
