package com.galderen.ai.dnd

import android.util.Log
import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.repository.DndCharacterRepository
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.data.repository.DollRepository
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.MpSpCalculator
import com.galderen.ai.dnd.data.StoryArc
import com.galderen.ai.dnd.data.WorldBible
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.narrative.NpcAvatarService
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.dnd.service.DiceService
import com.galderen.ai.dnd.service.StoryBibleManager
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val storyRepository: DndStoryRepository,
    private val characterRepository: DndCharacterRepository,
    private val dollRepository: DollRepository,
    private val goalSystem: GoalSystem,
    private val saveLoadService: SaveLoadService,
    private val storyBibleManager: StoryBibleManager,
    private val npcAvatarService: NpcAvatarService
) {
    private val _currentStory = MutableStateFlow<DndStory?>(null)

    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)

    /** 玩家 NPC 立绘 URL */
    private val _playerNpcAvatarUrl = MutableStateFlow("")

    /** 人偶角色立绘 URL（独立于玩家 NPC） */
    private val _dollNpcAvatarUrl = MutableStateFlow("")

    val dollCharacterName: StateFlow<String> = MutableStateFlow("")

    private val _dollCharacter = MutableStateFlow<DndCharacter?>(null)

    private val gson = Gson()

    private val creationState = CharacterCreationState()

    /**
     * Persists a new story built from creationState, then the optional partner NPC, the player
     * character, goals, a checkpoint, the story bible and both portraits, in that order.
     * Exceptions are logged and rethrown, and records already written stay stored.
     */
    private suspend fun saveCharacterAndStory(dollId: String) {
            try {
                // A seed counts only when a story type was chosen and equals its genre. With no
                // match, the world, introduction and chapter title fall back to fixed defaults.
                val matchingStorySeed = creationState.storySeeds.find { seed ->
                    seed.genre == creationState.selectedStoryType && creationState.selectedStoryType.isNotEmpty()
                }

                val worldSetting = WorldBible(
                    name = matchingStorySeed?.title ?: "碎片人偶世界",
                    setting = "D&D 第五版标准奇幻世界观",
                    plotHooks = if (matchingStorySeed != null) {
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
                    introduction = storyIntroContent,
                    currentInstruction = instruction
                )

                val worldBibleJson = gson.toJson(worldSetting)
                val storyProgressJson = gson.toJson(story)

                val playerName = "${creationState.characterName}的故事"

                val goal = creationState.playerGoal
                val goalType = creationState.playerGoalType

                val newStory = DndStory(
                    dollId = dollId,
                    playerDollId = "",
                    dollRole = creationState.dollRole.ifEmpty { null },
                    name = playerName,
                    description = null,
                    coverImageUrl = null,
                    currentState = "{}",
                    worldSetting = worldBibleJson,
                    story = storyProgressJson,
                    goal = goal,
                    goalType = goalType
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
                        charismaModifier = DiceService.getAbilityModifier(creationState.dollCharisma)
                    )
                    val partnerCharacter = DndCharacter(
                        id = UUID.randomUUID().toString(),
                        storyId = newStory.id,
                        dollId = dollId,
                        type = "npc",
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
                        hpCurrent = partnerHP,
                        hpMax = partnerHP,
                        armorClass = partnerAC,
                        baseArmorClass = partnerAC,
                        proficiencyBonus = 2,
                        skillProficiencies = BackgroundData.getBackgroundByName(creationState.dollSelectedBackground.ifEmpty { "士兵" }).let { partnerBackground ->
                            if (partnerClass != null && partnerBackground != null) {
                                // Proficiencies are built only when both class and background
                                // resolve; otherwise they are "[]".
                                buildSkillProficiencyJson(partnerClass, partnerBackground, creationState.selectedSkills)
                            } else {
                                "[]"
                            }
                        },
                        expertise = "[]",
                        savingThrowProficiencies = partnerClass?.let { buildSaveProficiencyJson(it) } ?: "[]",
                        toolProficiencies = "[]",
                        equipment = creationState.dollInventoryJson.ifEmpty {
                            val partnerBackground = BackgroundData.getBackgroundByName(creationState.dollSelectedBackground.ifEmpty { "士兵" })
                            if (partnerClass != null && partnerBackground != null) {
                                generateStartingEquipment(partnerClass.id, partnerBackground.id)
                            } else {
                                "[]"
                            }
                        },
                        gold = """{"cp":0,"sp":0,"ep":0,"gp":10,"pp":0}""",
                        mpCurrent = partnerMpSp.mpMax,
                        mpMax = partnerMpSp.mpMax,
                        spCurrent = partnerMpSp.spMax,
                        spMax = partnerMpSp.spMax,
                        spellcasting = creationState.dollSpellcastingJson.ifEmpty {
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
                        spellSlots = null,
                        personalityTraits = "",
                        ideals = "",
                        bonds = "",
                        conditions = "[]",
                        relationships = "[]",
                        notes = "",
                        questLog = "[]",
                        status = "active",
                        avatarUrl = creationState.dollAvatarUrl,
                        createdAt = System.currentTimeMillis(),
                        updatedAt = System.currentTimeMillis()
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
                    storyType = storyType,
                    playerCharacter = playerCharacter,
                    worldBibleJson = worldBibleJson,
                    storyArcJson = storyProgressJson
                )

                // ★ 玩家 NPC 立绘初始化
                val npcAvatar = playerCharacter.avatarUrl
                    ?: npcAvatarService.getOrAssignAvatar(
                        characterName = playerCharacter.name,
                        appearanceDescription = buildNpcDescriptionForAvatar(
                            race = playerCharacter.race,
                            gender = if (creationState.userHasBackup) creationState.userSavedGender else creationState.selectedGender,
                            title = playerCharacter.characterClass
                        ),
                        race = playerCharacter.race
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
                            characterName = dollChar.name,
                            appearanceDescription = buildNpcDescriptionForAvatar(
                                race = dollChar.race,
                                gender = creationState.selectedGender,
                                title = dollChar.characterClass
                            ),
                            race = dollChar.race
                        )
                }
            } catch (e: Exception) {
                Log.e("DndChatHandler", "Error saving character and story", e)
                // Rethrown so callers see the failure; nothing written earlier is rolled back.
                throw e
            }
    }
}
