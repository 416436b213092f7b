package com.galderen.ai.doll.positioning

/**
 * 身份定位配置
 */
data class PositioningConfig(
    val positioning: DollPositioning,
    val name: String,
    val description: String,
    val icon: String,
    val features: List<String>,
    val knowledgeScope: KnowledgeScope,
    val interventionLevel: InterventionLevel,
    val memoryDepth: MemoryDepth
)
