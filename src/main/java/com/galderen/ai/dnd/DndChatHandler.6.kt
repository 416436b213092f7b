package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.dnd.data.BackgroundData
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DndChatHandler @Inject constructor() {

    /**
     * One instance serves the whole app, so this single creation state is shared by every caller
     * and holds one character creation at a time.
     */
    private val creationState = CharacterCreationState()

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
            senderId = dollId,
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
            senderId = dollId,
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
                clazz = clazz,
                background = background
            )
        } else {
            buildCharacterFromChoices(name, race, clazz, background)
        }
    }
}
