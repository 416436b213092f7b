package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.dnd.save.SaveLoadService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class DndChatHandler @Inject constructor(
    private val saveLoadService: SaveLoadService
) {

    private val _currentStory = MutableStateFlow<DndStory?>(null)

    /**
     * Starts at whichever step is declared first in the enum, so reordering the enum changes the
     * starting step.
     */
    private val _creationStep = MutableStateFlow(CharacterCreationStep.values().first())

    private var currentDollId: String = ""

    private val creationState = CharacterCreationState()

    companion object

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
}
