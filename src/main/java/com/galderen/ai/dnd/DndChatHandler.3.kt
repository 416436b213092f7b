package com.galderen.ai.dnd

import android.util.Log
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageActionType
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.repository.DndStoryRepository
import com.galderen.ai.dnd.ai.CharacterCreationPromptBuilder
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.RaceGroupData
import com.galderen.ai.dnd.data.StorySeedData
import com.galderen.ai.dnd.save.SaveLoadService
import com.galderen.ai.doll.positioning.DollPositioningService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * DND 聊天处理器
 *
 * 负责：
 * - 处理 DND 模式下的聊天交互
 * - 管理角色创建对话流程
 * - 在关键消息上添加操作按钮
 */
@Singleton
class DndChatHandler @Inject constructor(
    private val storyRepository: DndStoryRepository,
    private val positioningService: DollPositioningService,
    private val saveLoadService: SaveLoadService
) {

    private val _isDndMode = MutableStateFlow(false)

    // Character creation step
    private val _creationStep = MutableStateFlow<CharacterCreationStep?>(null)
    /**
     * This holds the doll that owns DND mode. It is null while the mode is off.
     */
    private val _activeDollId = MutableStateFlow<String?>(null)
    private val _dollPreviewVersion = MutableStateFlow(0)

    /**
     * An empty string means no positioning session is open for any doll.
     */
    private var currentDollId: String = ""

    private val creationState = CharacterCreationState()

    // ==================== 状态访问 ====================

    internal val _currentStory = MutableStateFlow<DndStory?>(null)
    /**
     * This mirrors creationState.dollCharacterName for collectors. It is updated every time the
     * partner's name is set or confirmed.
     */
    internal val _dollCharacterName = MutableStateFlow("")

    /**
     * 处理角色创建期间的用户回复
     */
    private suspend fun handleCharacterCreation(
        userMessage: String,
        dollId: String
    ): List<Message> {
        val messages = mutableListOf<Message>()
        // With no creation step active, no input is handled and nothing is returned.
        val currentStep = _creationStep.value ?: return emptyList()

        // 特殊处理：确认退出创建
        if (userMessage == "confirm_exit_creation") {
            exitDndMode()
            val exitMessage = createNarrationMessage(
                dollId,
                """
                📖 故事创建已中止

                随时可以再次开启新的故事！
            """.trimIndent(),
                MessageSubtype.SYSTEM_INFO
            )
            messages.add(exitMessage)
            return messages
        }

        // 根据当前步骤处理用户回复
        when (currentStep) {
            CharacterCreationStep.CONFIRM_INTENT -> {
                // 检查是否是选择继续存档
                if (userMessage.startsWith("load_save_")) {
                    // A load request is handled and returns here, before the confirm and cancel
                    // keyword checks run.
                    val saveId = userMessage.removePrefix("load_save_")
                    val loaded = loadExistingStory(saveId, dollId)
                    if (loaded) {
                        val continueMessage = createNarrationMessage(
                            dollId,
                            buildString {
                                appendLine("📖 欢迎回来！")
                                appendLine()
                                appendLine("你继续了「${_currentStory.value?.title}」的冒险")
                                appendLine("当前目标：${_currentStory.value?.playerGoal ?: "探索世界"}")
                                appendLine()
                                appendLine("✨ 冒险继续！")
                            },
                            MessageSubtype.SCENE_DESCRIPTION
                        )
                        messages.add(continueMessage)
                    } else {
                        val errorMessage = createNarrationMessage(
                            dollId,
                            "加载存档失败，请重试或开始新故事。",
                            MessageSubtype.SYSTEM_INFO
                        )
                        messages.add(errorMessage)
                    }
                    return messages
                }

                // Matching uses contains(), so any message holding one of these words counts as
                // confirmation. Because this branch is tested before the cancel branch, a message
                // with words from both lists takes this branch.
                if (userMessage == "confirm_dnd" || userMessage == "new_story" ||
                    userMessage.contains("开始") || userMessage.contains("是的") ||
                    userMessage.contains("确认") || userMessage.contains("确定") ||
                    userMessage.contains("好") || userMessage.contains("开始故事") ||
                    userMessage.contains("开始冒险")) {

                    // 检查是否有存档（包括 DND 模式存档和普通存档）
                    val activeStories = storyRepository.getStoriesByDollId(dollId).first()
                        .filter { it.isActive }
                    val saveSlots = saveLoadService.getAllSaveSlots().filter { it.dollId == dollId }

                    // Only the step changes in this branch. No message is added, so the returned
                    // list is empty.
                    if (activeStories.isNotEmpty() || saveSlots.isNotEmpty()) {
                        // 有存档，进入存档选择界面
                        _creationStep.value = CharacterCreationStep.SELECT_SAVE_SLOT
                    } else {
                        // 无存档，直接开始故事创建
                        messages.addAll(askStorySeedSelection(dollId))
                    }
                } else if (userMessage == "cancel_dnd" || userMessage.contains("取消") ||
                           userMessage.contains("不") || userMessage.contains("不用") ||
                           userMessage.contains("暂时")) {
                    // If the message matches neither list, nothing changes and the step stays at
                    // CONFIRM_INTENT.
                    _isDndMode.value = false
                    _creationStep.value = null
                    _activeDollId.value = null
                    // Positioning is released only if a doll was recorded. The id is cleared so a
                    // later exit does not release it again.
                    if (currentDollId.isNotEmpty()) {
                        positioningService.exitDndMode(currentDollId)
                        currentDollId = ""
                    }
                    val exitMessage = createNarrationMessage(
                        dollId,
                        "好的，如果你想开始故事，随时告诉我！",
                        MessageSubtype.SYSTEM_INFO
                    )
                    messages.add(exitMessage)
                }
            }

            CharacterCreationStep.SELECT_SAVE_SLOT -> {
                // 存档选择界面
                when {
                    userMessage == "new_story" -> {
                        // 创建新故事，进入故事种子选择
                        messages.addAll(askStorySeedSelection(dollId))
                    }
                    userMessage == "quick_start" -> {
                        // 快速开始
                        messages.addAll(quickStart(dollId))
                    }
                    userMessage.startsWith("load_save_") -> {
                        // 存档读取暂不在此步骤处理
                    }
                }
            }

            CharacterCreationStep.SELECT_STORY -> {
                // 故事选择步骤
                when {
                    // 返回上一步
                    userMessage == "back_to_save_slot" || userMessage == "上一步" -> {
                        _creationStep.value = CharacterCreationStep.SELECT_SAVE_SLOT
                    }
                    // 刷新种子
                    userMessage == "refresh_seeds" || userMessage == "换一换" -> {
                        // Refreshing replaces the seed list with three new random seeds.
                        creationState.storySeeds.clear()
                        creationState.storySeeds.addAll(StorySeedData.getRandomSeeds(3))
                    }
                    // 选择种子
                    userMessage.startsWith("select_seed_") -> {
                        // 确保种子列表被填充
                        if (creationState.storySeeds.isEmpty()) {
                            askStorySeedSelection(dollId)
                        }
                        val seedId = userMessage.removePrefix("select_seed_")
                        // An unknown seed id leaves the step and state unchanged and returns no
                        // message.
                        val seed = creationState.storySeeds.find { it.id == seedId }
                        if (seed != null) {
                            creationState.selectedSeed = seed
                            creationState.selectedStoryType = seed.title
                            creationState.storyDescription = seed.description
                            // 进入角色创建
                            startCharacterCreation(dollId)
                        }
                    }
                }
            }

            CharacterCreationStep.INITIAL_CHOICE -> {
                // 初始选择：随机或手动
                if (userMessage.contains("随机") || userMessage.contains("random")) {
                    creationState.creationMethod = "random"
                    // 生成随机角色
                    val randomCharacter = generateRandomCharacter()
                    // These defaults apply when no random character is produced. The name then
                    // stays empty, while the goal message falls back to 冒险者.
                    creationState.selectedRace = randomCharacter?.race ?: "人类"
                    creationState.selectedClass = randomCharacter?.characterClass ?: "战士"
                    creationState.selectedBackground = randomCharacter?.background ?: "士兵"
                    creationState.characterName = randomCharacter?.name ?: ""

                    // 跳过到目标设定
                    _creationStep.value = CharacterCreationStep.GOAL_SETTING
                    val goalMessage = createGoalSettingMessage(
                        dollId,
                        randomCharacter?.name ?: "冒险者"
                    )
                    messages.add(goalMessage)
                } else {
                    creationState.creationMethod = "manual"
                    _creationStep.value = CharacterCreationStep.SELECT_RACE
                    val raceMessage = createRaceSelectionMessage(dollId)
                    messages.add(raceMessage)
                }
            }

            CharacterCreationStep.SELECT_RACE -> {
                // 处理种族组选择（从按钮点击的actionData）
                when {
                    // 种族组选择
                    userMessage.startsWith("select_race_group:") -> {
                        val raceGroupId = userMessage.removePrefix("select_race_group:")
                        val raceGroup = RaceGroupData.getRaceGroupById(raceGroupId)
                        if (raceGroup != null) {
                            creationState.selectedRaceGroup = raceGroupId
                            // 检查是否需要选择亚种
                            if (!raceGroup.isSingleRace && raceGroup.subraces.size != 1) {
                                // 多亚种，转入亚种选择
                                _creationStep.value = CharacterCreationStep.SELECT_SUBRACE
                            } else {
                                // 单种族，自动跳过亚种选择
                                creationState.selectedRace = raceGroup.subraces.first().name
                                // 直接跳转到职业选择（跳过亚种步骤）
                                checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                            }
                        }
                    }
                    // 随机种族
                    userMessage == "random_race" -> {
                        // random() needs a non-empty list. This applies to raceGroups and to each
                        // group's subraces.
                        val randomGroup = RaceGroupData.raceGroups.random()
                        creationState.selectedRaceGroup = randomGroup.id
                        val randomRace = randomGroup.subraces.random()
                        creationState.selectedRace = randomRace.name
                        // This path and the free-text path clear the race detail state. The race
                        // group button path does not.
                        creationState.selectedRaceForDetail = ""  // 流水线：清空详情状态
                        // 直接跳转到职业选择
                        checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                    }
                    // 快速创建
                    userMessage == "quick_create" -> {
                        val randomGroup = RaceGroupData.raceGroups.random()
                        creationState.selectedRaceGroup = randomGroup.id
                        val randomRace = randomGroup.subraces.random()
                        creationState.selectedRace = randomRace.name

                        val randomClass = ClassData.allClasses.random()
                        creationState.selectedClass = randomClass.name

                        val randomBackground = BackgroundData.allBackgrounds.random()
                        creationState.selectedBackground = randomBackground.name

                        val randomGender = listOf("男", "女").random()
                        creationState.selectedGender = randomGender
                        val randomName = generateRandomName(randomRace.name, randomGender)

                        // 应用属性
                        autoAllocateAbilityScores()

                        // 根据流程决定跳转目标
                        if (creationState.isForDoll) {
                            creationState.dollCharacterRace = randomRace.name
                            creationState.dollCharacterClass = randomClass.name
                            creationState.dollCharacterName = randomName
                            _dollCharacterName.value = randomName
                            // 初始化陪玩角色属性（流水线需要）
                            creationState.dollStrength = creationState.abilityScores["strength"] ?: 10
                            creationState.dollDexterity = creationState.abilityScores["dexterity"] ?: 10
                            creationState.dollConstitution = creationState.abilityScores["constitution"] ?: 10
                            creationState.dollIntelligence = creationState.abilityScores["intelligence"] ?: 10
                            creationState.dollWisdom = creationState.abilityScores["wisdom"] ?: 10
                            creationState.dollCharisma = creationState.abilityScores["charisma"] ?: 10
                            creationState.dollRemainingPoints = creationState.remainingPoints
                            // 增加预览版本号，触发 Recomposition 刷新 UI
                            _dollPreviewVersion.value += 1
                            _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                        } else {
                            creationState.characterName = randomName
                            _creationStep.value = CharacterCreationStep.CHARACTER_PREVIEW
                        }
                    }
                    // 解析自由输入
                    else -> {
                        val parsedRace = parseRaceSelection(userMessage)
                        if (parsedRace.isNotBlank()) {
                            creationState.selectedRace = parsedRace
                            creationState.selectedRaceForDetail = ""  // 流水线：清空详情状态
                            // 直接跳转到职业选择
                            checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_SUBRACE -> {
                // 处理亚种选择
                when {
                    // 亚种选择（从按钮）
                    userMessage.startsWith("select_subrace:") -> {
                        val subraceId = userMessage.removePrefix("select_subrace:")
                        val raceGroup = RaceGroupData.getRaceGroupById(creationState.selectedRaceGroup)
                        val subrace = raceGroup?.subraces?.find { it.id == subraceId }
                        if (subrace != null) {
                            creationState.selectedSubrace = subraceId
                            // 不立即跳转，等待玩家点击"下一步"
                        }
                    }
                    // 确认亚种选择
                    userMessage == "confirm_subrace" -> {
                        val raceGroup = RaceGroupData.getRaceGroupById(creationState.selectedRaceGroup)
                        val subrace = raceGroup?.subraces?.find { it.id == creationState.selectedSubrace }
                        if (subrace != null) {
                            creationState.selectedRace = subrace.name
                            // 跳转到职业选择
                            checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                        }
                    }
                    // 随机亚种
                    userMessage == "skip_subrace" -> {
                        val raceGroup = RaceGroupData.getRaceGroupById(creationState.selectedRaceGroup)
                        // 如果用户已选亚种则用已选的，否则随机
                        if (creationState.selectedSubrace.isNotBlank()) {
                            val subrace = raceGroup?.subraces?.find { it.id == creationState.selectedSubrace }
                            if (subrace != null) {
                                creationState.selectedRace = subrace.name
                            }
                        } else {
                            val randomSubrace = raceGroup?.subraces?.random()
                            if (randomSubrace != null) {
                                creationState.selectedSubrace = randomSubrace.id
                                creationState.selectedRace = randomSubrace.name
                            }
                        }
                        checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                    }
                    // 上一步按钮（从流水线按钮）
                    userMessage == "prev_step" -> {
                        _creationStep.value = CharacterCreationStep.SELECT_RACE
                    }
                    // 尝试解析文本输入
                    else -> {
                        val parsedRace = parseRaceSelection(userMessage)
                        if (parsedRace.isNotBlank()) {
                            creationState.selectedRace = parsedRace
                            // A race parsed from text may not belong to the stored race group, so
                            // the old subrace id is dropped.
                            creationState.selectedSubrace = ""
                            checkAndAdvance(CharacterCreationStep.SELECT_CLASS)
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_CLASS -> {
                // 处理职业选择（流水线：确认选择 -> 背景）
                when {
                    // 确认选择职业（从按钮）
                    userMessage.startsWith("confirm_class_") -> {
                        val classId = userMessage.removePrefix("confirm_class_")
                        val selectedClass = ClassData.allClasses.find { it.id == classId }
                        if (selectedClass != null) {
                            creationState.selectedClass = selectedClass.name
                            creationState.selectedClassId = classId
                            creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                            // 检查是否需要选择子职业
                            if (selectedClass.subclasses.isNotEmpty()) {
                                _creationStep.value = CharacterCreationStep.SELECT_SUBCLASS
                            } else {
                                // 跳转到背景选择
                                checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                            }
                        }
                    }
                    // 刷新职业选项
                    userMessage == "refresh_classes" -> {
                        creationState.currentClassOptions.clear()
                        creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                    }
                    // 随机职业
                    userMessage == "random_class" -> {
                        val randomClass = ClassData.allClasses.random()
                        creationState.selectedClass = randomClass.name
                        creationState.selectedClassId = randomClass.id
                        creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                        if (randomClass.subclasses.isNotEmpty()) {
                            // 跳转到子职业选择
                            _creationStep.value = CharacterCreationStep.SELECT_SUBCLASS
                        } else {
                            // 跳过子职业选择，直接跳转到背景选择
                            checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                        }
                    }
                    // 上一步按钮（从流水线按钮）
                    userMessage == "prev_step" -> {
                        creationState.currentClassOptions.clear()
                        creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                        // 回到种族选择
                        _creationStep.value = CharacterCreationStep.SELECT_RACE
                    }
                    // 尝试解析文本输入
                    else -> {
                        val parsedClassName = parseClassSelection(userMessage)
                        if (parsedClassName.isNotBlank()) {
                            // 按名称匹配职业
                            val selectedClass = ClassData.allClasses.find { it.name == parsedClassName }
                            // If the parsed name matches no class by name, selectedClassId becomes
                            // empty. The subclass step is then skipped.
                            creationState.selectedClass = parsedClassName
                            creationState.selectedClassId = selectedClass?.id ?: ""
                            creationState.selectedClassForDetail = ""  // 流水线：清空详情状态
                            if (selectedClass != null && selectedClass.subclasses.isNotEmpty()) {
                                // 跳转到子职业选择
                                _creationStep.value = CharacterCreationStep.SELECT_SUBCLASS
                            } else {
                                // 跳过子职业选择，直接跳转到背景选择
                                checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                            }
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_SUBCLASS -> {
                // 处理子职业选择
                when {
                    // 子职业选择（从按钮）
                    userMessage.startsWith("select_subclass:") -> {
                        val subclassId = userMessage.removePrefix("select_subclass:")
                        // The id is stored as given and not checked against the class's
                        // subclasses.
                        creationState.selectedSubclass = subclassId
                        // 不立即跳转，等待玩家点击"确认"
                    }
                    // 确认子职业选择
                    userMessage == "confirm_subclass" -> {
                        // This advances whether or not a subclass was picked. selectedSubclass may
                        // still be blank.
                        creationState.selectedSubclassConfirmed = true
                        // 跳转到背景选择
                        checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                    }
                    // 随机子职业
                    userMessage == "skip_subclass" -> {
                        val classDef = ClassData.allClasses.find { it.id == creationState.selectedClassId }
                        // 如果用户已选子职业则用已选的，否则随机
                        if (creationState.selectedSubclass.isBlank() && classDef != null && classDef.subclasses.isNotEmpty()) {
                            val randomSubclass = classDef.subclasses.random()
                            creationState.selectedSubclass = randomSubclass.id
                        }
                        creationState.selectedSubclassConfirmed = true
                        checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                    }
                    // 上一步按钮（从流水线按钮）
                    userMessage == "prev_step" -> {
                        _creationStep.value = CharacterCreationStep.SELECT_CLASS
                    }
                    // 尝试解析文本输入
                    else -> {
                        val classDef = ClassData.allClasses.find { it.id == creationState.selectedClassId }
                        if (classDef != null) {
                            val subclass = classDef.subclasses.find {
                                // The match works in either direction, and the first subclass in
                                // list order wins. An empty message matches the first subclass,
                                // since every string contains the empty string.
                                it.name.contains(userMessage) || userMessage.contains(it.name)
                            }
                            if (subclass != null) {
                                creationState.selectedSubclass = subclass.id
                                creationState.selectedSubclassConfirmed = true
                                checkAndAdvance(CharacterCreationStep.SELECT_BACKGROUND)
                            }
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_BACKGROUND -> {
                // 处理背景选择
                when {
                    // 查看背景详情（选中状态）
                    userMessage.startsWith("view_bg_") -> {
                        val backgroundId = userMessage.removePrefix("view_bg_")
                        creationState.selectedBackgroundForDetail = backgroundId
                        // 不跳转步骤，保持在 SELECT_BACKGROUND
                    }
                    // 确认选择背景（从按钮）
                    userMessage.startsWith("confirm_bg_") -> {
                        val backgroundId = userMessage.removePrefix("confirm_bg_")
                        val selectedBg = BackgroundData.allBackgrounds.find { it.id == backgroundId }
                        if (selectedBg != null) {
                            creationState.selectedBackground = selectedBg.name
                            creationState.selectedBackgroundForDetail = ""  // 流水线：清空详情状态
                            // 跳转到专长选择
                            checkAndAdvance(CharacterCreationStep.SELECT_FEAT)
                        }
                    }
                    // 刷新背景选项
                    userMessage == "refresh_bgs" -> {
                        creationState.currentBackgroundOptions.clear()
                        creationState.selectedBackgroundForDetail = ""  // 流水线：清空详情状态
                    }
                    // 随机背景
                    userMessage == "random_bg" -> {
                        val randomBg = BackgroundData.allBackgrounds.random()
                        creationState.selectedBackground = randomBg.name
                        creationState.selectedBackgroundForDetail = ""  // 流水线：清空详情状态
                        // 跳转到专长选择
                        checkAndAdvance(CharacterCreationStep.SELECT_FEAT)
                    }
                    // 上一步按钮（从流水线按钮）
                    userMessage == "prev_step" -> {
                        // 清空背景详情
                        creationState.currentBackgroundOptions.clear()
                        creationState.selectedBackgroundForDetail = ""
                        // 根据是否需要子职业选择决定返回哪个步骤
                        val currentClass = ClassData.allClasses.find { it.id == creationState.selectedClassId }
                        // Back goes to SELECT_SUBCLASS only while a subclass is still unconfirmed.
                        // Once it is confirmed, the flag is cleared and the player lands on
                        // SELECT_CLASS.
                        if (currentClass != null && currentClass.subclasses.isNotEmpty() && !creationState.selectedSubclassConfirmed) {
                            // 当前职业需要子职业选择且未确认，返回子职业选择
                            _creationStep.value = CharacterCreationStep.SELECT_SUBCLASS
                        } else {
                            // 职业无需子职业或已确认，返回职业选择
                            creationState.selectedSubclassConfirmed = false
                            _creationStep.value = CharacterCreationStep.SELECT_CLASS
                        }
                    }
                    // 下一步按钮（从流水线按钮）- 合并确认+跳转
                    userMessage == "next_step" -> {
                        // next_step does nothing until a background has been highlighted with
                        // view_bg_, or when the highlighted id matches no background.
                        if (creationState.selectedBackgroundForDetail.isNotEmpty()) {
                            val bg = BackgroundData.allBackgrounds.find {
                                it.id == creationState.selectedBackgroundForDetail
                            }
                            if (bg != null) {
                                creationState.selectedBackground = bg.name
                                creationState.selectedBackgroundForDetail = ""
                                checkAndAdvance(CharacterCreationStep.SELECT_FEAT)
                            }
                        }
                    }
                    // 尝试解析文本输入
                    else -> {
                        val parsedBackground = parseBackgroundSelection(userMessage)
                        if (parsedBackground.isNotBlank()) {
                            creationState.selectedBackground = parsedBackground
                            creationState.selectedBackgroundForDetail = ""
                            // 跳转到专长选择
                            checkAndAdvance(CharacterCreationStep.SELECT_FEAT)
                        }
                    }
                }
            }

            CharacterCreationStep.SELECT_FEAT -> {
                // 处理起始专长选择
                when {
                    // 选中专长（状态切换，不跳转步骤）
                    userMessage.startsWith("select_feat:") -> {
                        val featId = userMessage.removePrefix("select_feat:")
                        creationState.selectedFeat = featId
                        // 不跳转步骤，等待玩家点击"确认"
                    }
                    // 确认起始专长
                    userMessage == "confirm_feat" -> {
                        creationState.selectedFeatConfirmed = true
                        // 检测子步骤
                        if (tryTriggerSubSteps(creationState)) {
                            // 子步骤已在 tryTriggerSubSteps 中处理消息发送和状态管理
                            // 这里不跳转步骤，等待子步骤完成
                            return emptyList()
                        }
                        // 无子步骤，跳转到 ENTER_NAME
                        checkAndAdvance(CharacterCreationStep.ENTER_NAME)
                    }
                    // 跳过专长
                    userMessage == "skip_feat" -> {
                        creationState.selectedFeatConfirmed = true
                        if (tryTriggerSubSteps(creationState)) {
                            return emptyList()
                        }
                        checkAndAdvance(CharacterCreationStep.ENTER_NAME)
                    }
                    // 上一步按钮
                    userMessage == "prev_step" -> {
                        // 清除子步骤状态，回到背景选择
                        resetSubStepState(creationState)
                        _creationStep.value = CharacterCreationStep.SELECT_BACKGROUND
                    }
                    // 尝试解析文本输入
                    else -> {
                        val parsedFeat = parseFeatSelection(userMessage)
                        if (parsedFeat.isNotBlank()) {
                            creationState.selectedFeat = parsedFeat
                            // Unlike confirm_feat and skip_feat, free-text feat selection goes
                            // straight to ENTER_NAME without calling tryTriggerSubSteps.
                            creationState.selectedFeatConfirmed = true
                            checkAndAdvance(CharacterCreationStep.ENTER_NAME)
                        }
                    }
                }
            }

            CharacterCreationStep.ENTER_NAME -> {
                // A generated name is sent back as a "generated_name:<name>" message and the step
                // stays at ENTER_NAME. The name is only stored once it comes back through name:.
                if (userMessage.startsWith("random_name:")) {
                    // 生成随机名字
                    val gender = userMessage.removePrefix("random_name:")
                    creationState.selectedGender = gender
                    val randomName = generateRandomName(creationState.selectedRace, gender)
                    messages.add(createNarrationMessage(
                        dollId,
                        "generated_name:$randomName",
                        MessageSubtype.SYSTEM_INFO
                    ))
                } else if (userMessage.startsWith("name:")) {
                    // 用户输入名字，格式为 name:名字|gender:性别|age:年龄
                    val parts = userMessage.removePrefix("name:").trim().split("|")
                    // Anything after a '|' inside the name is read as the next field, so a name
                    // cannot contain '|'.
                    val characterName = parts[0].trim()
                    val gender = parts.getOrNull(1)?.removePrefix("gender:")?.trim() ?: "unknown"
                    val age = parts.getOrNull(2)?.removePrefix("age:")?.trim()?.toIntOrNull() ?: 0

                    if (characterName.isNotBlank()) {
                        creationState.selectedGender = gender
                        creationState.selectedAge = age

                        // 应用自动属性分配
                        autoAllocateAbilityScores()

                        // 根据流程决定跳转目标
                        if (creationState.isForDoll) {
                            creationState.dollCharacterRace = creationState.selectedRace
                            creationState.dollCharacterClass = creationState.selectedClass
                            creationState.dollCharacterName = characterName
                            _dollCharacterName.value = characterName
                            // 初始化陪玩角色属性（流水线需要）
                            creationState.dollStrength = creationState.abilityScores["strength"] ?: 10
                            creationState.dollDexterity = creationState.abilityScores["dexterity"] ?: 10
                            creationState.dollConstitution = creationState.abilityScores["constitution"] ?: 10
                            creationState.dollIntelligence = creationState.abilityScores["intelligence"] ?: 10
                            creationState.dollWisdom = creationState.abilityScores["wisdom"] ?: 10
                            creationState.dollCharisma = creationState.abilityScores["charisma"] ?: 10
                            creationState.dollRemainingPoints = creationState.remainingPoints
                            _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                        } else {
                            creationState.characterName = characterName
                            _creationStep.value = CharacterCreationStep.CHARACTER_PREVIEW
                        }
                    }
                } else if (userMessage == "prev_step") {
                    // 清除所有子步骤状态，然后回到背景选择
                    resetSubStepState(creationState)
                    _creationStep.value = CharacterCreationStep.SELECT_BACKGROUND
                } else {
                    // 尝试直接解析为名字
                    val characterName = userMessage.trim()
                    // On this path gender and age are not set, and the ability scores are not
                    // copied into the partner's stat fields. That differs from the name: path
                    // above.
                    if (characterName.isNotBlank() && characterName != "随机") {
                        // 应用自动属性分配
                        autoAllocateAbilityScores()

                        // 根据流程决定跳转目标
                        if (creationState.isForDoll) {
                            creationState.dollCharacterRace = creationState.selectedRace
                            creationState.dollCharacterClass = creationState.selectedClass
                            creationState.dollCharacterName = characterName
                            _dollCharacterName.value = characterName
                            _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                        } else {
                            creationState.characterName = characterName
                            _creationStep.value = CharacterCreationStep.CHARACTER_PREVIEW
                        }
                    }
                }
            }

            CharacterCreationStep.CHARACTER_PREVIEW -> {
                when {
                    // 属性调整按钮
                    userMessage.startsWith("inc_") -> {
                        val ability = userMessage.removePrefix("inc_")
                        creationState.increaseAbility(ability)
                    }
                    userMessage.startsWith("dec_") -> {
                        val ability = userMessage.removePrefix("dec_")
                        creationState.decreaseAbility(ability)
                    }
                    userMessage == "confirm_character" || userMessage.contains("完成") || userMessage.contains("确认") -> {
                        // 如果是陪玩角色创建，进入目标设定
                        if (creationState.isForDoll) {
                            // 同步陪玩角色名字到状态流
                            _dollCharacterName.value = creationState.dollCharacterName
                            // 设置默认角色为 partner
                            creationState.dollRole = "partner"
                            // 进入目标设定
                            _creationStep.value = CharacterCreationStep.GOAL_SETTING
                            var dollDialogueText = "太好了！我会以${creationState.dollCharacterName}的身份，作为你的${creationState.dollCharacterRace}${creationState.dollCharacterClass}伙伴，和你一起冒险！"
                            val dollDialogue = createDollDialogueMessage(dollId, dollDialogueText)
                            messages.add(dollDialogue)
                            val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                            messages.add(goalMessage)
                        } else {
                            // 保存用户创建数据
                            creationState.saveUserCreationData()
                            // 个人角色：询问陪玩角色的身份
                            _creationStep.value = CharacterCreationStep.SELECT_DOLL_ROLE
                            var dollDialogueText = "哇，你的角色看起来很棒！我可以和你一起冒险吗？"
                            val dollDialogue = createDollDialogueWithActions(
                                dollId,
                                dollDialogueText,
                                listOf(
                                    MessageAction("role_partner", "加入", MessageActionType.SELECT_OPTION),
                                    MessageAction("role_observer", "旁观", MessageActionType.SELECT_OPTION)
                                )
                            )
                            messages.add(dollDialogue)
                        }
                    }
                    userMessage == "prev_step" -> {
                        // 清除所有子步骤状态，然后回到名字输入
                        resetSubStepState(creationState)
                        _creationStep.value = CharacterCreationStep.ENTER_NAME
                    }
                    userMessage == "retry" -> {
                        // 重新开始角色创建
                        resetCreationState()
                        _creationStep.value = CharacterCreationStep.SELECT_RACE
                    }
                    userMessage.startsWith("avatar_selected:") -> {
                        // 用户选择了立绘
                        val selectedUrl = userMessage.removePrefix("avatar_selected:")
                        creationState.avatarUrl = selectedUrl
                    }
                }
            }

            CharacterCreationStep.SELECT_DOLL_ROLE -> {
                when {
                    // The observer branch is tested first, so a message that reads as both
                    // negative and positive makes the partner an observer.
                    userMessage == "role_observer" || isNegativeResponse(userMessage) -> {
                        // 否定回复：陪玩角色旁观
                        creationState.dollRole = "observer"
                        // 直接进入目标设定
                        _creationStep.value = CharacterCreationStep.GOAL_SETTING
                        val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                        messages.add(goalMessage)
                    }
                    userMessage == "role_partner" || isPositiveResponse(userMessage) -> {
                        // 肯定回复：选择做冒险伙伴
                        creationState.dollRole = "partner"
                        // 进入陪玩角色创建
                        _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_CREATION
                        var dollDialogueText = "太好了！我可以作为你的伙伴一起冒险！我的角色由谁来决定？"
                        val dollDialogue = createDollDialogueWithActions(
                            dollId,
                            dollDialogueText,
                            listOf(
                                MessageAction("doll_design", "我来创建", MessageActionType.SELECT_OPTION),
                                MessageAction("doll_random", "你自己定", MessageActionType.SELECT_OPTION)
                            )
                        )
                        messages.add(dollDialogue)
                    }
                    userMessage == "role_dm" -> {
                        creationState.dollRole = "dm"
                        // 直接进入目标设定
                        _creationStep.value = CharacterCreationStep.GOAL_SETTING
                        val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                        messages.add(goalMessage)
                    }
                    userMessage == "role_villain" -> {
                        creationState.dollRole = "villain"
                        // 直接进入目标设定
                        _creationStep.value = CharacterCreationStep.GOAL_SETTING
                        val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                        messages.add(goalMessage)
                    }
                    else -> {
                        // 默认回应 - 仍然显示选项按钮
                        var dollDialogueText = "哇，你的角色看起来很棒！我可以和你一起冒险吗？"
                        val dollDialogue = createDollDialogueWithActions(
                            dollId,
                            dollDialogueText,
                            listOf(
                                MessageAction("role_partner", "加入", MessageActionType.SELECT_OPTION),
                                MessageAction("role_observer", "旁观", MessageActionType.SELECT_OPTION)
                            )
                        )
                        messages.add(dollDialogue)
                    }
                }
            }

            // 陪玩角色创建步骤
            CharacterCreationStep.DOLL_CHARACTER_CREATION -> {
                // 用户可以选择自己设计或随机生成陪玩角色
                if (userMessage == "doll_random" || isDollRandomSelection(userMessage)) {
                    // 随机生成：直接生成完整角色，让用户选择保留或刷新
                    val dollCharacter = generateRandomDollCharacter()
                    creationState.dollCharacterRace = dollCharacter.race
                    creationState.dollCharacterClass = dollCharacter.characterClass
                    creationState.dollCharacterName = dollCharacter.name
                    creationState.dollStrength = dollCharacter.strength
                    creationState.dollDexterity = dollCharacter.dexterity
                    creationState.dollConstitution = dollCharacter.constitution
                    creationState.dollIntelligence = dollCharacter.intelligence
                    creationState.dollWisdom = dollCharacter.wisdom
                    creationState.dollCharisma = dollCharacter.charisma
                    // Randomly generated stats are already final, so no points are left to spend.
                    creationState.dollRemainingPoints = 0  // 随机生成的属性不需要分配
                    // 保存随机生成的完整角色数据
                    creationState.dollSpellcastingJson = dollCharacter.spellcastingJson ?: ""
                    creationState.dollInventoryJson = dollCharacter.inventoryJson ?: ""
                    creationState.dollSelectedBackground = dollCharacter.background ?: ""
                    creationState.dollSelectedSubclass = dollCharacter.subclass ?: ""

                    // 显示完整角色并让用户选择
                    var dollDialogueText = "我将成为「${dollCharacter.name}」，一个${dollCharacter.race}${dollCharacter.characterClass}。这样的我，你觉得可以吗？"
                    val dollDialogue = createDollDialogueWithActions(
                        dollId,
                        dollDialogueText,
                        listOf(
                            MessageAction("refresh_doll", "🔄 换一换", MessageActionType.SELECT_OPTION),
                            MessageAction("confirm_doll", "✅ 确认", MessageActionType.SELECT_OPTION)
                        )
                    )
                    messages.add(dollDialogue)
                } else if (userMessage == "doll_design" || isDollDesignSelection(userMessage)) {
                    // 自己设计陪玩角色：进入种族选择（标记为 doll 角色）
                    creationState.isForDoll = true
                    creationState.dollCharacterRace = ""
                    creationState.dollCharacterClass = ""
                    creationState.dollCharacterName = ""
                    // 重置所有子步骤状态
                    resetSubStepState(creationState)
                    // 重置属性数据（用于陪玩角色）
                    creationState.resetDollAttributes()

                    _creationStep.value = CharacterCreationStep.SELECT_RACE
                } else if (userMessage == "refresh_doll") {
                    // 换一换
                    val dollCharacter = generateRandomDollCharacter()
                    creationState.dollCharacterRace = dollCharacter.race
                    creationState.dollCharacterClass = dollCharacter.characterClass
                    creationState.dollCharacterName = dollCharacter.name
                    creationState.dollStrength = dollCharacter.strength
                    creationState.dollDexterity = dollCharacter.dexterity
                    creationState.dollConstitution = dollCharacter.constitution
                    creationState.dollIntelligence = dollCharacter.intelligence
                    creationState.dollWisdom = dollCharacter.wisdom
                    creationState.dollCharisma = dollCharacter.charisma
                    creationState.dollRemainingPoints = 0
                    // 更新完整角色数据
                    creationState.dollSpellcastingJson = dollCharacter.spellcastingJson ?: ""
                    creationState.dollInventoryJson = dollCharacter.inventoryJson ?: ""
                    creationState.dollSelectedBackground = dollCharacter.background ?: ""
                    creationState.dollSelectedSubclass = dollCharacter.subclass ?: ""

                    // 更新显示角色并再次让用户选择
                    var dollDialogueText = "那我换成「${dollCharacter.name}」，一个${dollCharacter.race}${dollCharacter.characterClass}。这样可以吗？"
                    val dollDialogue = createDollDialogueWithActions(
                        dollId,
                        dollDialogueText,
                        listOf(
                            MessageAction("refresh_doll", "🔄 换一换", MessageActionType.SELECT_OPTION),
                            MessageAction("confirm_doll", "✅ 确认", MessageActionType.SELECT_OPTION)
                        )
                    )
                    messages.add(dollDialogue)
                } else if (userMessage == "confirm_doll") {
                    // 确认陪玩角色
                    // 同步陪玩角色名字到状态流
                    _dollCharacterName.value = creationState.dollCharacterName
                    // 陪玩角色确认后，进入目标设定
                    var dollDialogueText = "太好了！我会以${creationState.dollCharacterName}的身份，作为你的${creationState.dollCharacterRace}${creationState.dollCharacterClass}伙伴，和你一起冒险！"
                    val dollDialogue = createDollDialogueMessage(dollId, dollDialogueText)
                    messages.add(dollDialogue)

                    // 进入目标设定
                    _creationStep.value = CharacterCreationStep.GOAL_SETTING
                    val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                    messages.add(goalMessage)
                } else {
                    // 默认回应
                    var dollDialogueText = "我的角色由谁来决定？"
                    val dollDialogue = createDollDialogueWithActions(
                        dollId,
                        dollDialogueText,
                        listOf(
                            MessageAction("doll_design", "✏️ 我来创建", MessageActionType.SELECT_OPTION),
                            MessageAction("doll_random", "🎲 你自己定", MessageActionType.SELECT_OPTION)
                        )
                    )
                    messages.add(dollDialogue)
                }
            }
            CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL -> {
                // AI陪玩角色预览-流水线处理
                when {
                    // 属性加
                    userMessage.startsWith("increase_doll_") -> {
                        val attr = userMessage.removePrefix("increase_doll_")
                        creationState.increaseDollAttribute(attr)
                        // 增加版本号触发 UI 刷新
                        _dollPreviewVersion.value += 1
                        // 不跳转步骤，保持在预览页面
                        _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                    }
                    // 属性减
                    userMessage.startsWith("decrease_doll_") -> {
                        val attr = userMessage.removePrefix("decrease_doll_")
                        creationState.decreaseDollAttribute(attr)
                        // 增加版本号触发 UI 刷新
                        _dollPreviewVersion.value += 1
                        // 不跳转步骤，保持在预览页面
                        _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                    }
                    // 确认角色，继续
                    userMessage == "confirm_doll_preview" -> {
                        // 从 creationState 构建陪玩角色并保存
                        val dollCharacter = buildDollCharacterFromState()
                        // The JSON, background and subclass fields are copied from the built
                        // character after setDollCharacter. They must reflect that same object.
                        creationState.setDollCharacter(dollCharacter)
                        // 同步陪玩角色名字到状态流
                        _dollCharacterName.value = creationState.dollCharacterName
                            // 保存完整角色数据
                            creationState.dollSpellcastingJson = dollCharacter.spellcastingJson ?: ""
                            creationState.dollInventoryJson = dollCharacter.inventoryJson ?: ""
                            creationState.dollSelectedBackground = dollCharacter.background ?: ""
                            creationState.dollSelectedSubclass = dollCharacter.subclass ?: ""

                        // 进入目标设定
                        var dollDialogueText = "太好了！我会以${creationState.dollCharacterName}的身份，作为你的${creationState.dollCharacterRace}${creationState.dollCharacterClass}伙伴，和你一起冒险！"
                        val dollDialogue = createDollDialogueMessage(dollId, dollDialogueText)
                        messages.add(dollDialogue)

                        _creationStep.value = CharacterCreationStep.GOAL_SETTING
                        val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                        messages.add(goalMessage)
                    }
                    // 换一换
                    userMessage == "refresh_doll" -> {
                        val dollCharacter = generateRandomDollCharacter()
                        creationState.dollCharacterRace = dollCharacter.race
                        creationState.dollCharacterClass = dollCharacter.characterClass
                        creationState.dollCharacterName = dollCharacter.name
                        creationState.dollStrength = dollCharacter.strength
                        creationState.dollDexterity = dollCharacter.dexterity
                        creationState.dollConstitution = dollCharacter.constitution
                        creationState.dollIntelligence = dollCharacter.intelligence
                        creationState.dollWisdom = dollCharacter.wisdom
                        creationState.dollCharisma = dollCharacter.charisma
                        creationState.dollRemainingPoints = 0
                            // 更新完整角色数据
                            creationState.dollSpellcastingJson = dollCharacter.spellcastingJson ?: ""
                            creationState.dollInventoryJson = dollCharacter.inventoryJson ?: ""
                            creationState.dollSelectedBackground = dollCharacter.background ?: ""
                            creationState.dollSelectedSubclass = dollCharacter.subclass ?: ""

                        // 增加版本号触发 UI 刷新
                        _dollPreviewVersion.value += 1

                        // 不跳转步骤，保持在预览页面
                        _creationStep.value = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
                    }
                    // 返回修改名字
                    userMessage == "doll_preview_back" -> {
                        // isForDoll stays set, so the name entered again still goes to the
                        // partner.
                        _creationStep.value = CharacterCreationStep.ENTER_NAME
                    }
                    // 头像选择
                    userMessage.startsWith("doll_avatar_selected:") -> {
                        val url = userMessage.removePrefix("doll_avatar_selected:")
                        creationState.dollAvatarUrl = url
                    }
                }
            }
            CharacterCreationStep.GOAL_SETTING -> {
                // 解析玩家目标并进入最终确认
                parsePlayerGoal(userMessage)
                val character = buildCharacterFromCreationState()
                _creationStep.value = CharacterCreationStep.CONFIRM_START
                messages.add(createFinalConfirmationMessage(dollId, character))
            }

            CharacterCreationStep.CONFIRM_START -> {
                // 确认开始：保存角色和故事到数据库
                if (userMessage == "confirm_start" || userMessage.contains("开始") || userMessage.contains("确认")) {
                    // The character and story are saved before the mode flags flip. If saving
                    // throws, the step stays at CONFIRM_START.
                    saveCharacterAndStory(dollId)
                    // 退出创建状态，设置 DND 模式为激活
                    _creationStep.value = null
                    _isDndMode.value = true
                    // This records which doll owns DND mode. It is cleared again on cancel.
                    _activeDollId.value = dollId  // 设置 DND 模式的持有者

                    // 如果是妖族角色，添加特殊提示消息作为开场白
                    if (CharacterCreationPromptBuilder.isMonsterRace(creationState.selectedRace)) {
                        val monsterWarning = buildString {
                            appendLine("🎉 角色创建完成！")
                            appendLine()
                            appendLine("你选择了扮演一个**${creationState.selectedRace}**——一个在传统社会中被视为怪物或敌人的种族。")
                            appendLine()
                            appendLine("⚠️ 特别说明：")
                            appendLine("作为${creationState.selectedRace}，你的冒险之路将充满独特的挑战：")
                            appendLine("• 其他角色可能会对你抱有偏见或恐惧")
                            appendLine("• 你可能需要不断证明自己的价值")
                            appendLine("• 某些场所可能会拒绝你进入")
                            appendLine("• 但也正因如此，你的故事将充满戏剧性和成长空间")
                            appendLine()
                            appendLine("你的冒险目标：**${creationState.playerGoal}**")
                            appendLine()
                            appendLine("✨ 冒险正式开始！")
                            appendLine()
                            appendLine("（AI将在故事中自然地融入你作为${creationState.selectedRace}所面临的独特处境和冲突。）")
                        }

                        messages.add(createNarrationMessage(
                            dollId,
                            monsterWarning,
                            MessageSubtype.SCENE_DESCRIPTION
                        ))
                    } else {
                        val startMessage = buildString {
                            appendLine("🎉 角色创建完成！")
                            appendLine()
                            appendLine("你的冒险目标：${creationState.playerGoal}")
                            appendLine()
                            appendLine("这个目标将引导你在这片大陆上书写属于自己的传奇...")
                            appendLine()
                            appendLine("✨ 冒险正式开始！")
                        }

                        messages.add(createNarrationMessage(
                            dollId,
                            startMessage,
                            MessageSubtype.SCENE_DESCRIPTION
                        ))
                    }

                    // 角色创建完成后，自动生成开场叙事
                    try {
                        val openingPrompt = "${creationState.characterName}的故事开始了。请以旁白口吻描述开场场景、当前环境和氛围，为冒险拉开序幕。"
                        val openingNarrative = processNarrativeInput(openingPrompt, dollId)
                        messages.addAll(openingNarrative)
                    } catch (e: Exception) {
                        Log.e("DndChatHandler", "开场叙事生成失败", e)
                    }
                } else if (userMessage == "go_back" || userMessage.contains("返回") || userMessage.contains("上一步")) {
                    // 返回修改目标
                    _creationStep.value = CharacterCreationStep.GOAL_SETTING
                    // The goal prompt is sent again so the player can replace the goal already
                    // parsed.
                    val goalMessage = createGoalSettingMessage(dollId, creationState.characterName)
                    messages.add(goalMessage)
                } else if (userMessage == "retry" || userMessage.contains("重新")) {
                    // 重置状态，重新开始
                    resetCreationState()
                    messages.addAll(startCharacterCreation(dollId))
                } else {
                    // Unrecognized replies repeat the final confirmation with the current
                    // character.
                    val finalMessage = createFinalConfirmationMessage(dollId, buildCharacterFromCreationState())
                    messages.add(finalMessage)
                }
            }

            else -> {}
        }

        // Steps not listed in the when above fall through with no state change and return an empty
        // list.
        return messages
    }
}
