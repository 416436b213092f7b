package com.galderen.ai.dnd

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.SpellcastingData
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.MpSpCalculator
import com.galderen.ai.dnd.data.RaceData
import com.galderen.ai.dnd.service.AttributeRecommender
import com.galderen.ai.dnd.service.DiceService
import java.util.UUID
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * D&D Chat Mode Handler
 */
@Singleton
class DndChatHandler {

    // Current story
    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val creationState = CharacterCreationState()

    // 容器物品关键词
    private val containerKeywords = listOf(
        "成", "套", "集", "包", "捆", "包装", "组", "对", "副"
    )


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
        val raceData = RaceData.getRaceByName(race) ?: RaceData.getAllRaces().first()
        val classData = ClassData.getClassByName(characterClass) ?: ClassData.getAllClasses().first()
        val backgroundData = BackgroundData.getBackgroundByName(background) ?: BackgroundData.getAllBackgrounds().first()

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
            characterClassName = classData.name,
            level = 1,
            charismaModifier = chaMod,
            selectedManeuversCount = selectedManeuversCount
        )

        return DndCharacter(
            id = UUID.randomUUID().toString(),
            storyId = _currentStory.value?.id ?: "",
            name = name,
            race = raceData.name,
            subrace = "",
            characterClass = classData.name,
            subclass = classData.subclasses.find { it.id == creationState.selectedSubclass }?.name ?: "",
            feat = if (creationState.userHasBackup) creationState.userSavedFeat.ifEmpty { creationState.selectedFeat }.ifEmpty { null } else creationState.selectedFeat.ifEmpty { null },
            fightingStyle = if (creationState.userHasBackup) creationState.userSavedFightingStyle.ifEmpty { creationState.selectedFightingStyle }.ifEmpty { null } else creationState.selectedFightingStyle.ifEmpty { null },
            selectedManeuvers = (if (creationState.userHasBackup && creationState.userSavedManeuvers.isNotEmpty()) creationState.userSavedManeuvers else creationState.selectedManeuvers).takeIf { it.isNotEmpty() }?.let { Gson().toJson(it.toList()) },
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
            armorClass = armorClass,
            baseArmorClass = armorClass,
            proficiencyBonus = 2,
            skillProficiencies = buildSkillProficiencyJson(classData, backgroundData, creationState.selectedSkills),
            skillExpertises = "[]",
            savingThrows = buildSaveProficiencyJson(classData),
            customSaveProficiencies = "[]",
            equipment = generateStartingEquipment(classData.id, backgroundData.id),
            currency = """{"cp":0,"sp":0,"ep":0,"gp":15,"pp":0}""",
            maxMp = mpSp.mpMax,
            currentMp = mpSp.mpMax,
            maxSp = mpSp.spMax,
            currentSp = mpSp.spMax,
            spellcastingData = withSubStepSelections,
            conditions = null,
            personalityTraits = "",
            ideals = "",
            bonds = "",
            features = "[]",
            languages = "[]",
            backstory = "",
            customSkills = "[]",
            age = creationState.selectedAge,
            avatarUrl = creationState.avatarUrl,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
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
            characterClass = classId,
            spellAbility = spellAbility,
            spellSaveDC = spellSaveDC,
            spellAttackBonus = spellAttackBonus,
            cantrips = cantrips,
            knownSpells = spells,
            spellSlots = slots,
            maxSpellSlots = slots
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

}
