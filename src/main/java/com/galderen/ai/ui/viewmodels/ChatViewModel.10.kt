package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.data.BackgroundData
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.RaceData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
) : ViewModel() {

    private val doll: StateFlow<Doll?>

    // 保存中状态
    private val _isSaving: MutableStateFlow<Boolean>

    private val dndChatHandler: DndChatHandler

    /**
     * 处理 D&D 动作
     * @param actionId 动作 ID，用于逻辑判断
     * @param actionPayload LLM 可理解的行动描述
     * @param actionLabel UI 显示的标签（可选）
     * @param messageId 所属消息 ID（可选，用于更新 UI）
     */
    fun handleDndAction(
        actionId: String,
        actionPayload: String?,
        actionLabel: String? = null,
        messageId: String? = null
    ) {
        viewModelScope.launch {
            // 特殊处理退出相关指令
            when (actionId) {
                "save_and_exit" -> {
                    // exitDndModeWithMessage launches its own coroutine. The return keeps this
                    // exit id from also running as a normal action.
                    exitDndModeWithMessage()
                    return@launch
                }
                "cancel_exit" -> {
                    // Without a messageId, cancel_exit is dropped; it never falls through to the
                    // normal action path.
                    if (messageId != null) {
                        runDndAction(messageId, this@ChatViewModel, actionLabel, actionPayload, actionId)
                    }
                    return@launch
                }
                "confirm_exit_creation" -> {
                    cancelCharacterCreationAndExit()
                    return@launch
                }
            }

            // 普通 D&D 动作
            runDndAction(messageId, this@ChatViewModel, actionLabel, actionPayload, actionId)
        }
    }

    /**
     * 从动作 ID 提取标签（用于显示）
     */
    private fun getActionLabelFromId(actionId: String): String {
        // 基础动作标签
        val baseLabels = mapOf(
            "quick_start" to "快速开始",
            "manual" to "手动创建",
            "random" to "随机生成",
            "confirm" to "确认",
            "refresh_seeds" to "换一换",
            "custom" to "自定义目标",
            "random_bg" to "随机背景",
            "select_fantasy" to "史诗奇幻",
            "select_scifi" to "科幻冒险",
            "select_mystery" to "悬疑推理",
            "select_wuxia" to "武侠江湖",
            "select_seed_0" to "选择故事1",
            "select_seed_1" to "选择故事2",
            "select_seed_2" to "选择故事3",
            "confirm_dnd" to "开始故事",
            "cancel_dnd" to "取消",
            "power" to "成为最强大的人",
            "empire" to "建立一个帝国",
            "love" to "邂逅美好的爱情",
            "retry" to "重新创建",
            "new_story" to "新故事",
            "cancel_exit" to "取消",
            "confirm_exit_creation" to "确认退出",
            "save_and_exit" to "保存并退出",
            "confirm_doll" to "确认人偶角色",
            "doll_random" to "随机生成人偶角色"
        )

        // 特定前缀的处理
        return when {
            // Exact ids are checked before any prefix, so an id listed in baseLabels never reaches
            // the prefix branches.
            baseLabels.containsKey(actionId) -> baseLabels[actionId]!!
            actionId.startsWith("load_save_") -> "加载存档"
            actionId.startsWith("doll_race_") -> getRaceNameById(actionId.removePrefix("doll_race_"))

            // 角色创建相关
            actionId.startsWith("class_") -> getClassNameById(actionId.removePrefix("class_"))
            actionId.startsWith("bg_") -> getBackgroundNameById(actionId.removePrefix("bg_"))
            // For example, "inc_strength" becomes "增加力量". An unknown ability keeps its raw key, as
            // in "增加foo".
            actionId.startsWith("inc_") -> "增加${getAbilityName(actionId.removePrefix("inc_"))}"
            actionId.startsWith("dec_") -> "减少${getAbilityName(actionId.removePrefix("dec_"))}"

            // 角色定位选择
            actionId == "role_partner" -> "伙伴"
            actionId == "role_dm" -> "主持人"
            actionId == "role_villain" -> "反派"
            actionId == "role_observer" -> "观战者"

            else -> actionId
        }
    }

    /**
     * 根据种族ID获取种族名称
     */
    private fun getRaceNameById(raceId: String): String {
        // An id not found in the list falls back to the id itself, so a label is always produced.
        return RaceData.allRaces.find { it.id == raceId }?.name ?: raceId
    }

    /**
     * 根据职业ID获取职业名称
     */
    private fun getClassNameById(classId: String): String {
        return ClassData.allClasses.find { it.id == classId }?.name ?: classId
    }

    /**
     * 根据背景ID获取背景名称
     */
    private fun getBackgroundNameById(bgId: String): String {
        return BackgroundData.allBackgrounds.find { it.id == bgId }?.name ?: bgId
    }

    /**
     * 获取属性名称中文
     */
    private fun getAbilityName(ability: String): String {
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
     * 退出 D&D 模式，并通知 doll 冒险已结束
     */
    fun exitDndMode() {
        viewModelScope.launch {
            val summary = dndChatHandler.exitDndMode()
            notifyDollStoryModeEnded(summary)
        }
    }

    /**
     * 退出D&D模式并发送消息
     * 快速保存当前进度，发送退出消息，并通知 doll 冒险已结束
     */
    fun exitDndModeWithMessage() {
        viewModelScope.launch {
            _isSaving.value = true

            // The finally clears the saving flag even if quickSave or exitDndMode throws.
            try {
                // 快速保存
                val saveResult = dndChatHandler.quickSave()
                val summary = dndChatHandler.exitDndMode()

                val message = if (saveResult.isSuccess) {
                    "📖 已退出故事模式\n\n当前进度已保存，随时可以继续冒险！"
                } else {
                    "📖 已退出故事模式\n\n随时可以再次开启新的故事！"
                }

                postAssistantMessage(message)
                notifyDollStoryModeEnded(summary)

            } finally {
                _isSaving.value = false
            }
        }
    }

    /**
     * 通知 doll 冒险已结束
     */
    private suspend fun notifyDollStoryModeEnded(summary: DndChatHandler.StorySummary?) {
        try {
            // With no doll or no auth session, no notice is sent and nothing is reported.
            val currentDoll = doll.value ?: return
            val session = loadAuthSession() ?: return

            // A null summary gives a shorter notice without adventure details.
            val content = if (summary != null) {
                """
                [系统通知] 用户的角色扮演冒险已结束。
                
                冒险摘要：
                - 角色：${summary.characterName}（${summary.characterClass} ${summary.characterLevel}级）
                - 故事：${summary.storyArc}
                - 地点：${summary.currentLocation}
                - 时长：${summary.duration}
                - 关键事件：${summary.keyEvents.joinToString("、")}
                
                用户现在回到了正常聊天模式。你可以询问他们关于刚才冒险的经历，或者继续日常闲聊。
                """.trimIndent()
            } else {
                "[系统通知] 用户的角色扮演冒险已结束。他们现在回到了正常聊天模式。你可以询问他们关于刚才冒险的经历。"
            }

            // The notice is sent in its own coroutine, so this function returns without waiting
            // for it, and an exception thrown inside sendStoryEndedNotice is not caught by the try
            // below.
            viewModelScope.launch {
                sendStoryEndedNotice(
                    this@ChatViewModel,
                    currentDoll,
                    content,
                    session
                )
            }
        } catch (e: Exception) {
            // ignore
        }
    }
}
