package com.galderen.ai.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.ai.data.local.entity.StoryStateData
import com.galderen.ai.data.repository.MessageRepository
import com.galderen.ai.dnd.DndChatHandler
import com.galderen.ai.dnd.goal.GoalSystem
import com.galderen.ai.dnd.save.SaveLoadService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ChatViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val dndChatHandler: DndChatHandler,
    private val goalSystem: GoalSystem
) : ViewModel() {

    /**
     * Must be assigned before either rest method runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dollId: String
    private val _isLoading = MutableStateFlow(true)

    /**
     * Runs in viewModelScope, so the load is cancelled when this ViewModel is cleared.
     */
    fun loadSave(saveSlot: SaveLoadService.SaveSlot) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = dndChatHandler.loadSave(saveSlot)

                if (result.isSuccess) {
                    showToast("存档加载成功")
                } else {
                    // If the failure carries no message, the toast text ends with "null".
                    showToast("加载失败: ${result.exceptionOrNull()?.message}")
                }
            } finally {
                // Resets in finally, so the loading flag clears even when loadSave throws or the
                // coroutine is cancelled.
                _isLoading.value = false
            }
        }
    }

    fun refreshGoals() {
        viewModelScope.launch {
            goalSystem.refreshGoals()
        }
    }

    /**
     * The rest result is stored before the DM is messaged, so the system note precedes the DM's
     * reply. With no current story, roomId is saved as null.
     */
    suspend fun performShortRest() {
        val result = dndChatHandler.performShortRest()
        val story = dndChatHandler.currentStory.value
        
        // 1. 保存系统提示到数据库
        messageRepository.insertMessage(
            Message(
                dollId = dollId,
                content = result,
                isUser = false,
                type = MessageType.NARRATION,
                subtype = MessageSubtype.SYSTEM_INFO,
                roomId = story?.id
            )
        )

        // 2. 发送休息消息给 DM
        handleDndModeMessageInternal("我休息了1个小时")
    }

    /**
     * Same order as the short rest. Only the DM prompt differs: 8 hours instead of 1.
     */
    suspend fun performLongRest() {
        val result = dndChatHandler.performLongRest()
        val story = dndChatHandler.currentStory.value

        // 1. 保存系统提示到数据库
        messageRepository.insertMessage(
            Message(
                dollId = dollId,
                content = result,
                isUser = false,
                type = MessageType.NARRATION,
                subtype = MessageSubtype.SYSTEM_INFO,
                roomId = story?.id
            )
        )

        // 2. 发送休息消息给 DM
        handleDndModeMessageInternal("我休息了8个小时")
    }

    private fun generateShortRestNarration(): String {
        val currentCharacter = dndChatHandler.playerCharacter.value
        val story = dndChatHandler.currentStory.value
        // Unparseable story state becomes null rather than an error, so the fallback location is
        // used.
        val stateData = story?.let {
            try {
                com.google.gson.Gson().fromJson(it.storyState, StoryStateData::class.java)
            } catch (e: Exception) {
                null
            }
        }
        // Short rests fall back to an unknown place, while long rests fall back to a camp.
        val location = stateData?.playerLocation ?: "未知地点"
        val characterName = currentCharacter?.name ?: "冒险者"

        val narrations = listOf(
            "${characterName}找了一处相对安全的角落，靠坐在墙边闭目养神。周围的环境逐渐安静下来，只有远处偶尔传来的声响提醒着这里并非完全安全。一小时后，${characterName}感觉精神恢复了一些。",
            "队伍在${location}停下脚步，${characterName}拿出水壶喝了几口，简单处理了身上的轻伤。经过约一小时的休整，疲惫感有所缓解。",
            "${characterName}坐在一块石头上，深呼吸调整状态。短暂的休息让紧绷的神经稍微放松，伤口也开始愈合。一小时后，${characterName}重新站起身来，准备继续前进。",
            "在${location}，${characterName}利用这段时间检查了装备，包扎了伤口。虽然只有一个小时，但足以让${characterName}恢复部分体力，重新投入冒险。",
            "${characterName}靠在树干上，听着周围的风声和鸟鸣。这短暂的宁静让${characterName}得以喘息，一小时后，${characterName}感觉比之前精神了许多。"
        )

        // The list always has five entries, so random() never throws on an empty list.
        return narrations.random()
    }

    private fun generateLongRestNarration(): String {
        val currentCharacter = dndChatHandler.playerCharacter.value
        val story = dndChatHandler.currentStory.value
        val stateData = story?.let {
            try {
                com.google.gson.Gson().fromJson(it.storyState, StoryStateData::class.java)
            } catch (e: Exception) {
                null
            }
        }
        val location = stateData?.playerLocation ?: "营地"
        val characterName = currentCharacter?.name ?: "冒险者"

        val narrations = listOf(
            "夜幕降临，${characterName}在${location}搭建了临时营地。篝火噼啪作响，守夜的人警惕地注视着黑暗。经过八小时的休息，黎明的第一缕阳光洒下，${characterName}感觉焕然一新，所有疲惫都烟消云散。",
            "${characterName}找到了一处废弃的小屋作为过夜的地方。虽然简陋，但足以遮风挡雨。夜晚平静地过去，当晨光透过破旧的窗户照进来时，${characterName}已经完全恢复了体力。",
            "在${location}，${characterName}和同伴们轮流守夜，确保安全。漫长的夜晚终于过去，太阳升起时，${characterName}伸了个懒腰，感觉精力充沛，准备迎接新的一天。",
            "${characterName}在篝火旁入睡，梦中似乎看到了一些模糊的景象。八小时后，${characterName}从睡梦中醒来，感觉精神饱满，所有的伤痛都已愈合，魔力和体力也完全恢复了。",
            "夜色深沉，${characterName}裹紧斗篷在${location}休息。远处传来野兽的嚎叫声，但幸运的是，这一夜平安无事。当朝阳升起，${characterName}睁开眼睛，感觉像是获得了新生。"
        )

        return narrations.random()
    }
}
