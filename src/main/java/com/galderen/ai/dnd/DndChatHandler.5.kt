package com.galderen.ai.dnd

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.CharacterClass
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.MpSpCalculator
import com.galderen.ai.dnd.data.RaceData
import com.galderen.ai.dnd.data.RaceGroupData
import com.galderen.ai.dnd.service.DiceService
import java.util.UUID
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler {

    internal val _currentStory = MutableStateFlow<DndStory?>(null)
    private val creationState = CharacterCreationState()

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
            actions = actions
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
            className = randomClass.name,
            level = 1,
            charismaModifier = charismaModifier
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
            gender = "",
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
            armorClass = armorClass,
            baseArmorClass = armorClass,
            proficiencyBonus = 2,
            skills = buildSkillProficiencyJson(randomClass, randomBackground),
            conditions = "[]",
            savingThrows = buildSaveProficiencyJson(randomClass),
            deathSaves = "[]",
            equipment = generateStartingEquipment(randomClass.id, randomBackground.id),
            currency = "{\"cp\":0,\"sp\":0,\"ep\":0,\"gp\":10,\"pp\":0}",
            mp = mpSpResult.mpMax,
            maxMp = mpSpResult.mpMax,
            sp = mpSpResult.spMax,
            maxSp = mpSpResult.spMax,
            spellcastingJson = spellcastingJson,
            status = null,
            backstory = "",
            physicalAppearance = "",
            notes = "",
            ideals = "[]",
            bonds = "[]",
            personalityTraits = "",
            racialAbilitiesJson = "[]",
            age = creationState.selectedAge,
            dollAvatarUrl = creationState.dollAvatarUrl,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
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
            className = charClass.name,
            level = 1,
            charismaModifier = charismaModifier
        )

        val charId = UUID.randomUUID().toString()
        return DndCharacter(
            id = charId,
            storyId = _currentStory.value?.id ?: "",
            name = creationState.dollCharacterName,
            race = race.name,
            gender = "",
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
            armorClass = armorClass,
            baseArmorClass = armorClass,
            proficiencyBonus = 2,
            skills = buildSkillProficiencyJson(charClass, background, extraSkills = creationState.selectedSkills),
            conditions = "[]",
            savingThrows = buildSaveProficiencyJson(charClass),
            deathSaves = "[]",
            equipment = generateStartingEquipment(charClass.id, background.id),
            currency = "{\"cp\":0,\"sp\":0,\"ep\":0,\"gp\":10,\"pp\":0}",
            mp = mpSpResult.mpMax,
            maxMp = mpSpResult.mpMax,
            sp = mpSpResult.spMax,
            maxSp = mpSpResult.spMax,
            spellcastingJson = spellcastingJson,
            status = null,
            backstory = "",
            physicalAppearance = "",
            notes = "",
            ideals = "[]",
            bonds = "[]",
            personalityTraits = "",
            racialAbilitiesJson = "[]",
            dollAvatarUrl = creationState.dollAvatarUrl,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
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
            type = MessageType.SYSTEM_INFO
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
            type = MessageType.SYSTEM_INFO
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
}
