package com.galderen.ai.dnd

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.dnd.service.BatchCheckResult
import com.galderen.ai.dnd.service.PendingCheck

/** 有结果 → AI 根据判定结果描述后续剧情 */
internal fun followUp(
    handler: DndChatHandler,
    pendingChecks: List<PendingCheck>,
    character: DndCharacter
): suspend (BatchCheckResult) -> String = { result: BatchCheckResult ->
    val resultStr = result.toFeedbackString()
    val descriptions = pendingChecks.joinToString("；", transform = descriptionSelector)
    val combinedAction = "$descriptions\n$resultStr"
    handler.dndAiService.generateCheckFollowUp(
        dmName = handler._dollCharacterName.value.ifEmpty { "主持人" },
        story = handler._currentStory.value,
        character = character,
        checkFeedback = combinedAction
    )
}
