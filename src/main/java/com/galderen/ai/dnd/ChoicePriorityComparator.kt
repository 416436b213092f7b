package com.galderen.ai.dnd

import com.galderen.ai.dnd.data.ChoiceRequest

/** choices 按 priority 升序排序 */
internal fun sortedChoices(choices: List<ChoiceRequest>): List<ChoiceRequest> = choices.sortedBy { it.priority }
