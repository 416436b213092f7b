package com.galderen.ai.dnd

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.FeatData
import com.galderen.ai.dnd.data.RaceGroupData
import com.galderen.ai.dnd.service.AttributeRecommender
import com.galderen.ai.dnd.service.DiceService
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler {

    // ==================== 状态 StateFlow ====================
    private val _isDndMode = MutableStateFlow(false)

    private val _currentStory = MutableStateFlow<DndStory?>(null)

    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)

    // ==================== 内部状态 ====================
    private val creationState = CharacterCreationState()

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
                    actions = listOf(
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
                    actions = listOf(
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
            raceName = race.name,
            className = charClass.name,
            subclassName = charClass.subclasses.find { it.id == creationState.selectedSubclass }?.name ?: "",
            featName = if (creationState.userHasBackup) creationState.userSavedFeat.ifEmpty { creationState.selectedFeat }.ifEmpty { null } else creationState.selectedFeat.ifEmpty { null },
            fightingStyle = if (creationState.userHasBackup) creationState.userSavedFightingStyle.ifEmpty { creationState.selectedFightingStyle }.ifEmpty { null } else creationState.selectedFightingStyle.ifEmpty { null },
            combatManeuvers = if (creationState.userHasBackup && creationState.userSavedManeuvers.isNotEmpty()) {
                Gson().toJson(creationState.userSavedManeuvers.toList())
            } else if (creationState.selectedManeuvers.isNotEmpty()) {
                Gson().toJson(creationState.selectedManeuvers.toList())
            } else null,
            level = 1,
            backgroundName = background.name,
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
            armorClass = ac,
            baseArmorClass = ac,
            proficiencyBonus = 2,
            skillProficiencies = buildSkillProficiencyJson(charClass, background),
            weaponProficiencies = "[]",
            saveProficiencies = buildSaveProficiencyJson(charClass),
            languageProficiencies = "[]",
            equipment = generateStartingEquipment(charClass.id, background.id),
            currency = """{"cp":0,"sp":0,"ep":0,"gp":15,"pp":0}""",
            backstory = spellcastingData, // 使用 backstory 字段存储法术施法数据
            notes = null,
            personalityTraits = "",
            ideals = "",
            bonds = "",
            feats = "[]",
            conditions = "[]",
            flaws = "",
            inventory = "[]",
            age = creationState.selectedAge, // 使用已选的年龄
            avatarUrl = creationState.avatarUrl, // 使用已选的头像URL
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
    }

}
