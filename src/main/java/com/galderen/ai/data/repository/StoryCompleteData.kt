package com.galderen.ai.data.repository

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndForeshadowing
import com.galderen.ai.data.local.entity.DndSessionLog
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.DndTimeEvent

/**
 * Story Complete Data
 * 包含 Story 和其所有关联数据
 */
data class StoryCompleteData(
    val story: DndStory,
    val characters: List<DndCharacter>,
    val timeEvents: List<DndTimeEvent>,
    val foreshadowings: List<DndForeshadowing>,
    val sessionLogs: List<DndSessionLog>
)
