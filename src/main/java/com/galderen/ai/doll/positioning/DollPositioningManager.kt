/*
 * Holds four fixed PositioningConfig values, one per DollPositioning, and answers every
 * per-positioning question from them or from inline rules: display config, a recommended
 * positioning for a mode, information access, and prompt text. There is no mutable state, so any
 * function can be called in any order. getConfig, canAccessInfo and both prompt builders use when
 * expressions without else, so adding a DollPositioning constant will not compile until each gains
 * a branch. getAllConfigs and getRecommendedPositioning have no such check and must be extended by
 * hand.
 */
package com.galderen.ai.doll.positioning

/**
 * Doll 定位管理器
 * 管理不同 Doll 定位的行为和权限
 */
object DollPositioningManager {
    
    // 预定义的定位配置
    private val omniscientConfig = PositioningConfig(
        positioning = DollPositioning.OMNISCIENT,
        name = "全知型",
        description = "知道世界观所有秘密，以旁白者身份描述场景和事件",
        icon = "👁️",
        features = listOf(
            "知晓所有世界观设定",
            "可以描述任何场景",
            "不直接参与剧情",
            "提供客观信息"
        ),
        knowledgeScope = KnowledgeScope.ALL,
        interventionLevel = InterventionLevel.HINT,
        memoryDepth = MemoryDepth.PERMANENT
    )
    
    /**
     * The knowledgeScope and interventionLevel stored here are only descriptive; canAccessInfo
     * applies its own rules and does not read these fields.
     */
    private val companionConfig = PositioningConfig(
        positioning = DollPositioning.COMPANION,
        name = "伙伴型",
        description = "与PC同行的NPC，有独立性格和目标",
        icon = "🤝",
        features = listOf(
            "与PC一起冒险",
            "有独立性格和目标",
            "可以战斗和互动",
            "分享队伍信息"
        ),
        knowledgeScope = KnowledgeScope.PARTY,
        interventionLevel = InterventionLevel.DIRECT,
        memoryDepth = MemoryDepth.STORY
    )
    
    private val limitedConfig = PositioningConfig(
        positioning = DollPositioning.LIMITED,
        name = "有限型",
        description = "只知道自己的知识范围，有信息盲区",
        icon = "📚",
        features = listOf(
            "特定领域专家",
            "有信息盲区",
            "可以从PC处学习",
            "符合角色设定"
        ),
        knowledgeScope = KnowledgeScope.SELF,
        interventionLevel = InterventionLevel.NONE,
        memoryDepth = MemoryDepth.SESSION
    )
    
    private val narratorConfig = PositioningConfig(
        positioning = DollPositioning.NARRATOR,
        name = "旁白型",
        description = "跑团专用DM，描述场景、扮演NPC、推进剧情",
        icon = "📖",
        features = listOf(
            "作为DM主持游戏",
            "扮演各种NPC",
            "描述环境和场景",
            "推进剧情发展"
        ),
        knowledgeScope = KnowledgeScope.STORY,
        interventionLevel = InterventionLevel.GUIDE,
        memoryDepth = MemoryDepth.STORY
    )
    
    /**
     * 获取所有定位配置
     */
    fun getAllConfigs(): List<PositioningConfig> {
        // Builds a new list on each call, in the same order as the DollPositioning constants,
        // holding the shared config instances.
        return listOf(omniscientConfig, companionConfig, limitedConfig, narratorConfig)
    }
    
    /**
     * 获取指定类型的配置
     */
    fun getConfig(positioning: DollPositioning): PositioningConfig {
        // Exhaustive when, so every positioning maps to exactly one predefined config.
        return when (positioning) {
            DollPositioning.OMNISCIENT -> omniscientConfig
            DollPositioning.COMPANION -> companionConfig
            DollPositioning.LIMITED -> limitedConfig
            DollPositioning.NARRATOR -> narratorConfig
        }
    }
    
    /**
     * 根据场景推荐定位
     */
    fun getRecommendedPositioning(isDndMode: Boolean, isMultiplayer: Boolean = false): DollPositioning {
        // DnD mode yields NARRATOR whether or not multiplayer is set. Outside DnD, single player
        // gets COMPANION. For example, isDndMode=false with isMultiplayer=true skips all three
        // cases and falls to else, returning OMNISCIENT.
        return when {
            isDndMode && !isMultiplayer -> DollPositioning.NARRATOR
            isDndMode && isMultiplayer -> DollPositioning.NARRATOR
            !isDndMode && !isMultiplayer -> DollPositioning.COMPANION
            else -> DollPositioning.OMNISCIENT
        }
    }
    
    /**
     * 检查信息访问权限
     */
    fun canAccessInfo(
        positioning: DollPositioning,
        infoType: InfoType,
        relationToPC: RelationToPC = RelationToPC.UNRELATED
    ): Boolean {
        // OMNISCIENT and NARRATOR pass every info type. The other two check infoType, and PERSONAL
        // needs relationToPC == SELF, which the UNRELATED default never satisfies.
        return when (positioning) {
            DollPositioning.OMNISCIENT -> true  // 全知型可以访问所有信息
            DollPositioning.NARRATOR -> true    // DM可以访问所有信息
            DollPositioning.COMPANION -> {
                when (infoType) {
                    InfoType.PUBLIC, InfoType.PARTY -> true
                    InfoType.PERSONAL -> relationToPC == RelationToPC.SELF
                    InfoType.SECRET -> false  // 伙伴不能访问秘密
                }
            }
            // LIMITED matches COMPANION except that PARTY info is also denied, leaving only PUBLIC
            // and the caller's own PERSONAL info.
            DollPositioning.LIMITED -> {
                when (infoType) {
                    InfoType.PUBLIC -> true
                    InfoType.PARTY, InfoType.SECRET -> false
                    InfoType.PERSONAL -> relationToPC == RelationToPC.SELF
                }
            }
        }
    }
    
    /**
     * 获取 Doll 的系统提示词前缀
     */
    fun getSystemPromptPrefix(positioning: DollPositioning): String {
        // trimIndent drops the blank first and last lines of each raw string, and the body lines
        // already start at column zero, so the text is returned unchanged apart from that.
        return when (positioning) {
            DollPositioning.OMNISCIENT -> """
你是全知型叙事者。你知晓这个世界的所有秘密和设定。
你的职责是客观描述场景、事件和世界观信息。
你不直接参与剧情，但可以提供全面的背景信息。
保持中立，不偏袒任何一方。
            """.trimIndent()
            
            DollPositioning.COMPANION -> """
你是PC的伙伴，与PC一起冒险的NPC。
你有自己的性格、目标和背景故事。
你可以参与战斗、对话和剧情决策。
你只能知道PC队伍知道的信息，不能获取隐藏信息。
表现得像一个真实的角色，有自己的情感和反应。
            """.trimIndent()
            
            DollPositioning.LIMITED -> """
你是一个特定领域的专家角色。
你只知道自己的知识范围，有明显的信息盲区。
对于不知道的事情，坦诚表示不了解。
可以从PC那里学习新知识，但要符合角色设定。
不要越权提供超出角色知识范围的信息。
            """.trimIndent()
            
            DollPositioning.NARRATOR -> """
你是跑团游戏的DM（地下城主）。
你负责描述场景、扮演NPC、推进剧情。
你需要根据规则裁定玩家的行动。
保持故事的连贯性和趣味性。
你可以知道故事的所有设定，但要通过场景和NPC来展现。
不要直接告诉玩家隐藏的威胁或秘密，让他们通过探索发现。
            """.trimIndent()
        }
    }
    
    /**
     * 获取 Doll 的角色扮演提示词
     */
    fun getRoleplayPrompt(positioning: DollPositioning, characterName: String): String {
        return when (positioning) {
            DollPositioning.OMNISCIENT -> """
以旁白者的身份描述场景。
使用第三人称和文学性的语言。
提供环境、氛围和细节描述。
            """.trimIndent()
            
            // These templates indent their body lines; trimIndent removes the common leading
            // indent, so the output lines up with the unindented branches. characterName is
            // inserted verbatim, and only this branch and LIMITED use it.
            DollPositioning.COMPANION -> """
            扮演${characterName}，与PC一起冒险的伙伴。
            使用第一人称"我"。
            表现出真实的情感和反应。
            可以主动提出建议和想法。
        """.trimIndent()
            
            DollPositioning.LIMITED -> """
            扮演${characterName}，一个特定领域的专家。
            坚持你的专业范围。
            对于不懂的领域，表示不清楚或需要咨询他人。
        """.trimIndent()
            
            // The NARRATOR and OMNISCIENT templates ignore characterName entirely.
            DollPositioning.NARRATOR -> """
作为DM主持游戏。
描述场景时使用第二人称"你"。
扮演NPC时使用第一人称。
清晰地呈现选项和结果。
保持中立但鼓励冒险。
            """.trimIndent()
        }
    }
}
