package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.GoalCategory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.dnd.service.AttributeRecommender
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * D&D 模式对话控制器 — 管理角色生成等
 */
@Singleton
class DndChatHandler {
    // ==================== 状态 ====================

    private val _isDndMode = MutableStateFlow(false)
    private val _currentStory = MutableStateFlow<DndStory?>(null)
    private val _playerCharacter = MutableStateFlow<DndCharacter?>(null)
    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)
    private val _dollCharacterName = MutableStateFlow("")
    private val _activeDollId = MutableStateFlow<String?>(null)
    private val creationState = CharacterCreationState()

    // ==================== 辅助方法 ====================

    private fun parseGoalCategoryFromType(goalType: String): GoalCategory = when (goalType) {
        "power" -> GoalCategory.POWER
        "love" -> GoalCategory.LOVE
        "empire" -> GoalCategory.EMPIRE
        else -> GoalCategory.CUSTOM
    }

    private fun resetCreationState() {
        creationState.creationMethod = ""
        creationState.selectedRace = ""
        creationState.selectedClass = ""
        creationState.selectedBackground = ""
        creationState.selectedGender = ""
        creationState.characterName = ""
        creationState.playerGoal = ""
        creationState.playerGoalType = ""
        creationState.parsedStoryPreference = null
        creationState.resetAbilities()
        // The point pool goes back to 27 together with the ability reset, so a later allocation
        // starts from a full budget.
        creationState.availablePoints = 27
        creationState.selectedRaceGroup = ""
        creationState.selectedSubrace = ""
        creationState.selectedClassId = ""
        creationState.selectedSubclass = ""
        creationState.selectedSubclassConfirmed = false
        creationState.selectedFeat = ""
        creationState.selectedFeatConfirmed = false
        creationState.dollRole = ""
        creationState.dollCharacterRace = ""
        creationState.dollCharacterClass = ""
        creationState.dollCharacterName = ""
        creationState.avatarUrl = null
        creationState.dollAvatarUrl = null
        resetSubStepState(creationState)
    }

    /**
     * Leaves D&D mode entirely. Every exposed flow goes back to its initial value, and then the
     * whole creation state is wiped.
     */
    internal fun cancelStartupPhase() {
        _creationStep.value = null
        _isDndMode.value = false
        _activeDollId.value = null
        _dollCharacterName.value = ""
        _playerCharacter.value = null
        _currentStory.value = null
        resetCreationState()
    }

    private fun autoAllocateAbilityScores() {
        val selectedRace = creationState.selectedRace
        val selectedClass = creationState.selectedClass
        // Scores are filled only once both race and class are chosen. Otherwise the current scores
        // stay as they are. All six keys are overwritten together.
        if (selectedRace.isNotBlank() && selectedClass.isNotBlank()) {
            val suggestion = AttributeRecommender.recommendAttributes(selectedRace, selectedClass)
            val baseScores = suggestion.baseScores
            creationState.abilityScores["strength"] = baseScores.strength
            creationState.abilityScores["dexterity"] = baseScores.dexterity
            creationState.abilityScores["constitution"] = baseScores.constitution
            creationState.abilityScores["intelligence"] = baseScores.intelligence
            creationState.abilityScores["wisdom"] = baseScores.wisdom
            creationState.abilityScores["charisma"] = baseScores.charisma
        }
    }

    private fun generateRandomName(race: String, gender: String): String {
        // A race not listed here, including blank, uses the generic fallback list.
        val maleNames = when (race) {
            "侏儒" -> listOf("诺姆", "廷克", "布利克斯", "兹布", "芬格尔", "发条", "螺钉", "维克兹", "格林姆", "弹簧")
            "人类" -> listOf("亚瑟", "罗兰", "维克多", "马克西米利安", "卡尔", "汉斯", "威廉", "爱德华", "康拉德", "菲利克斯", "海因里希", "鲁道夫")
            "兽人" -> listOf("古尔", "特拉克", "莫格", "加兹", "卡兹", "鲁克", "破颅", "铁颚", "蛮锤", "血吼", "战歌", "戈隆")
            "矮人" -> listOf("索林", "巴林", "杜瓦林", "奇力", "菲力", "戴因", "葛罗音", "铁锤", "石拳", "莫拉丁", "钢须", "铜炉")
            "精灵" -> listOf("埃兰迪斯", "法拉米尔", "莱格拉斯", "埃尔隆德", "瑟兰", "风行者", "洛林", "银月", "凯勒布理安", "星刃", "林歌", "瑟瑞迪尔")
            "龙裔" -> listOf("阿克斯", "德拉赞", "纳迪尔", "托林", "巴尔扎", "雷格", "火焰舌", "克洛维斯", "黑曜", "凯尔索斯", "鳞盾")
            "半兽人" -> listOf("格鲁姆", "沙加", "乌拉克", "莫尔格", "达卡", "血斧", "碎骨", "罗德", "克鲁什", "加鲁克")
            "半精灵" -> listOf("埃拉丹", "艾洛希尔", "林迪尔", "凯勒巩", "艾瑞斯", "暮刃", "暗叶", "艾尔文", "晨风", "阿斯兰")
            "半身人" -> listOf("比尔博", "弗罗多", "山姆", "梅里", "皮平", "罗索", "托博德", "米洛", "芬恩", "老汤姆")
            "提夫林" -> listOf("阿坎", "莫迪斯", "维恩", "扎尔", "索伦", "灾厄", "暗影", "狱炎", "瓦里克", "泽恩")
            else -> listOf("亚瑟", "罗兰", "维克多", "卡尔", "爱德华", "威廉")
        }

        val femaleNames = when (race) {
            "侏儒" -> listOf("琪琪", "邦布尔", "蒂芙", "皮克茜", "格琳达", "妮克丝", "晶钻", "诺娃", "齿轮", "火花")
            "人类" -> listOf("艾琳娜", "伊莎贝拉", "索菲亚", "卡特琳", "玛格丽特", "安娜", "维多利亚", "贝亚特丽斯", "爱丽丝", "克莱尔", "萝丝", "黛安娜")
            "兽人" -> listOf("鲁娜", "加莎", "祖格娜", "沃卡", "德拉卡", "血蹄", "裂骨", "卡莎")
            "矮人" -> listOf("黛莎", "芙蕾亚", "海尔加", "格雷塔", "英格丽", "托尔加", "布琳希尔德", "赫尔迪斯", "钢心", "索拉")
            "精灵" -> listOf("阿尔温", "凯兰崔尔", "艾琳娜", "露娜", "星歌", "月影", "伊瑟琳", "银叶", "苏菲", "缇娅", "莉亚拉", "艾露恩", "薇丝帕", "夜风", "翠丝")
            "龙裔" -> listOf("凯莱尔", "米瑞", "萨德拉", "娜法拉", "瑟琳娜", "龙火", "阿莎拉", "伊格尼斯", "辉鳞", "茜瑞斯")
            "半兽人" -> listOf("卡什", "莎卡", "乌娜", "祖拉", "卡格拉", "血牙", "玛戈", "沃加")
            "半精灵" -> listOf("西尔维纳斯", "阿尔温", "艾拉", "莉安娜", "艾莉西亚", "瑟蕾丝", "月溪", "暮星", "卡琳", "艾琳")
            "半身人" -> listOf("罗茜", "埃斯梅拉达", "黛西", "波比", "莉莉", "贝拉", "佩妮", "霍莉", "桃乐丝", "温妮")
            "提夫林" -> listOf("凯拉", "泽菲", "莉莉丝", "薇恩", "安魂", "暗焰", "菲奥娜", "卡里斯")
            else -> listOf("艾琳娜", "索菲亚", "伊莎贝拉", "安娜", "玛格丽特", "克莱尔")
        }

        // Only these three exact strings pick the female list. Any other value, including blank,
        // gets the male list.
        val firstNameList = when (gender) {
            "女", "女性", "雌性" -> femaleNames
            else -> maleNames
        }

        // Every list above, including the fallbacks, is non-empty, so random() never throws here.
        // The result is a single given name with no surname.
        val firstName = firstNameList.random()
        return firstName
    }

    private fun createCharacterPreviewMessage(dollId: String, character: DndCharacter): Message {
        return Message(
            dollId = dollId,
            content = "",
            isUser = false,
            type = MessageType.SYSTEM_INFO
        )
    }

    private fun createFinalConfirmationMessage(dollId: String, character: DndCharacter?): Message {
        // With no character, a failure notice is shown instead of the start prompt, so the user is
        // never asked to start with nothing.
        if (character == null) {
            return createNarrationMessage(dollId, "角色生成失败，请重试。", MessageSubtype.SYSTEM_INFO)
        }

        val dollRoleDesc = when (creationState.dollRole) {
            "partner" -> "伙伴「${creationState.dollCharacterName}」"
            "dm" -> "主持人"
            "villain" -> "反派"
            "observer" -> "旁观"
            else -> "未设定"
        }

        // A seed title that is empty falls through to the story type, and an empty story type
        // falls through to "史诗奇幻", so the header always has a name. A missing seed and a seed with
        // an empty title take the same path.
        val storyName = creationState.selectedSeed?.title?.ifEmpty { null }
            ?: creationState.selectedStoryType.ifEmpty { "史诗奇幻" }
        // Only a null seed falls back to storyDescription. A seed with a blank description keeps
        // it, and the blank line is then skipped below.
        val storyDesc = creationState.selectedSeed?.description
            ?: creationState.storyDescription

        val confirmContent = buildString {
            appendLine("🎭 冒险即将开始")
            appendLine()

            append("📖 故事: $storyName")
            appendLine()
            if (storyDesc.isNotBlank()) {
                append("   $storyDesc")
                appendLine()
            }

            append("🧝 你: ${character.name} ${character.race}${character.characterClass}")
            appendLine()

            // Only a partner doll is shown with its own name, race and class. Every other role
            // shows just its label, and an unknown role shows "未设定".
            if (creationState.dollRole == "partner") {
                append("🐗 人偶: ${creationState.dollCharacterName} ${creationState.dollCharacterRace}${creationState.dollCharacterClass} (伙伴)")
                appendLine()
            } else {
                append("🎭 人偶: $dollRoleDesc")
                appendLine()
            }

            append("🎯 目标: ${creationState.playerGoal}")
            appendLine()
            appendLine()
            append("一切准备就绪，冒险即将开始！")
            appendLine()
        }

        // The action ids "confirm_start" and "go_back" are what the reply handling must match on,
        // so renaming them changes behaviour.
        return createNarrationMessage(
            dollId = dollId,
            content = confirmContent,
            subtype = MessageSubtype.CHOICE_PROMPT,
            actions = listOf(
                MessageAction("confirm_start", "开启故事", MessageActionType.CONFIRM),
                MessageAction("go_back", "上一步", MessageActionType.SELECT_OPTION)
            )
        )
    }
}
