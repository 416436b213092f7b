package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.repository.DndCharacterRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val characterRepository: DndCharacterRepository
) {
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)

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

    companion object {
        private const val TAG = "DndChatHandler"
    }
}
