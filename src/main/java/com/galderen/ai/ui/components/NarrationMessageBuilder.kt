/*
 * Builds non-user Message objects for story play. Each method fixes the messageType and
 * messageSubtype that go with its kind of message. Extra data is serialized into JSON string
 * fields with a new Gson instance on each call: action lists, dice results and character data are
 * stored this way rather than as typed fields. Confirmed narrations take their confirmedAt
 * timestamp from the system clock at build time. The object keeps no state between calls, so the
 * methods can be called in any order.
 */
package com.galderen.ai.ui.components

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DiceResultData
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageAction
import com.galderen.ai.data.local.entity.MessageSubtype
import com.galderen.ai.data.local.entity.MessageType

/**
 * 旁白消息构建器
 *
 * 用于构造各种类型的旁白消息
 */
object NarrationMessageBuilder {

    /**
     * 创建核心剧情旁白消息
     */
    fun createNarration(
        dollId: String,
        storyId: String? = null,
        content: String,
        subtype: MessageSubtype = MessageSubtype.SCENE_DESCRIPTION,
        actions: List<MessageAction>? = null,
        senderName: String? = null,
        isConfirmed: Boolean = false,
        confirmedSelection: String? = null
    ): Message {
        // When actions is null, actionsJson stays null, but an empty list is still serialized as
        // an empty JSON array. createDollDialogueWithActions instead turns an empty list into
        // null. confirmedAt is set only when isConfirmed is true. So a call with isConfirmed =
        // false and a non-null confirmedSelection keeps the selection but has no timestamp.
        return Message(
            dollId = dollId,
            content = content,
            isUser = false,
            messageType = MessageType.NARRATION,
            senderName = senderName,
            messageSubtype = subtype,
            storyId = storyId,
            actionsJson = actions?.let { Gson().toJson(it) },
            isConfirmed = isConfirmed,
            confirmedSelection = confirmedSelection,
            confirmedAt = if (isConfirmed) System.currentTimeMillis() else null
        )
    }

    /**
     * 创建已确认的旁白消息
     */
    fun createConfirmedNarration(
        dollId: String,
        storyId: String? = null,
        content: String,
        confirmedSelection: String,
        subtype: MessageSubtype = MessageSubtype.CHOICE_PROMPT,
        senderName: String? = null
    ): Message {
        // This message is always confirmed and stamped with the current time. confirmedSelection
        // is required here, while it is optional in createNarration. actionsJson is fixed to null,
        // so the stored message carries only the chosen selection and not the options.
        return Message(
            dollId = dollId,
            content = content,
            isUser = false,
            messageType = MessageType.NARRATION,
            senderName = senderName,
            messageSubtype = subtype,
            storyId = storyId,
            actionsJson = null,
            isConfirmed = true,
            confirmedSelection = confirmedSelection,
            confirmedAt = System.currentTimeMillis()
        )
    }

    /**
     * 创建动作检定结果消息
     */
    fun createDiceRoll(
        dollId: String,
        storyId: String? = null,
        diceResult: DiceResultData,
        senderName: String? = null
    ): Message {
        // The visible text comes from diceResult.description. The whole result is kept as JSON in
        // diceResultJson.
        return Message(
            dollId = dollId,
            content = diceResult.description,
            isUser = false,
            messageType = MessageType.DICE_ROLL,
            messageSubtype = MessageSubtype.ACTION_RESULT,
            storyId = storyId,
            senderName = senderName,
            diceResultJson = Gson().toJson(diceResult)
        )
    }

    /**
     * 创建角色资料/系统信息消息
     */
    fun createCharacterInfo(
        dollId: String,
        storyId: String? = null,
        content: String,
        characterData: Any? = null,
        subtype: MessageSubtype = MessageSubtype.CHARACTER_SHEET,
        senderName: String? = null
    ): Message {
        // characterData can be any object and is serialized with Gson. Null leaves characterDataJson
        // null.
        return Message(
            dollId = dollId,
            content = content,
            isUser = false,
            messageType = MessageType.SYSTEM_INFO,
            messageSubtype = subtype,
            storyId = storyId,
            senderName = senderName,
            characterDataJson = characterData?.let { Gson().toJson(it) }
        )
    }

    /**
     * 创建娃娃 NPC 对话消息
     */
    fun createDollDialogue(
        dollId: String,
        storyId: String? = null,
        content: String,
        senderName: String? = null
    ): Message {
        // Dialogue is typed TEXT rather than NARRATION. actionsJson is set to null explicitly, so
        // a message built here never carries choices, whatever the caller wants.
        return Message(
            dollId = dollId,
            content = content,
            isUser = false,
            messageType = MessageType.TEXT,
            messageSubtype = MessageSubtype.ACTION_RESULT,  // 娃娃对话用 ACTION_RESULT
            storyId = storyId,
            senderName = senderName,
            actionsJson = null
        )
    }

    /**
     * 创建带选项的娃娃对话消息
     */
    fun createDollDialogueWithActions(
        dollId: String,
        storyId: String? = null,
        content: String,
        senderName: String? = null,
        actions: List<MessageAction> = emptyList()
    ): Message {
        // The subtype is CHOICE_PROMPT even when the list is empty. An empty list gives a null
        // actionsJson, so leaving actions out and passing emptyList() build the same message. Two
        // actions, for example, become one JSON array string holding both.
        return Message(
            dollId = dollId,
            content = content,
            isUser = false,
            messageType = MessageType.TEXT,
            messageSubtype = MessageSubtype.CHOICE_PROMPT,  // 带选项的对话
            storyId = storyId,
            senderName = senderName,
            actionsJson = if (actions.isNotEmpty()) Gson().toJson(actions) else null
        )
    }
}
