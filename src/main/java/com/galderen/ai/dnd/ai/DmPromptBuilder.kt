/*
 * Builds the system-prompt text that tells a language model how to run a tabletop adventure as
 * game master. buildDmPrompt puts its sections together in a fixed order: an optional handbook,
 * the resource rule summary, a persona chosen by DmRole, the layered story context, optional rule
 * excerpts, and the reply format. buildCombatPrompt follows the same pattern for fights. It puts
 * the host persona, stat blocks, the caller's combat-state JSON unchanged, an optional log and a
 * combat_story JSON schema together. The object keeps no state, so each call builds a new string
 * from its arguments. Character fields stored as JSON are parsed with Gson inside try blocks, so a
 * field that fails to parse only leaves out its own line.
 */
package com.galderen.ai.dnd.ai

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.DndStory
import com.galderen.ai.data.local.entity.PlayerGoal
import com.galderen.ai.data.local.entity.SpellcastingData
import com.galderen.ai.dnd.data.ClassFeaturesData
import com.galderen.ai.dnd.data.Feat
import com.galderen.ai.dnd.data.FeatData
import com.galderen.ai.dnd.data.RacialTraitsData

/**
 * DM主持人提示词构建器
 * 包含主持人/NPC/伙伴/系统消息模式以及战斗的提示词
 */
object DmPromptBuilder {
    
    // ==================== 公开枚举 ====================
    
    /**
     * DM发言角色类型
     */
    enum class DmRole {
        /** 主持人模式 - 以旁白视角描述 */
        HOST,
        /** NPC模式 - 以特定NPC人设说话 */
        NPC,
        /** 人偶伙伴模式 - 代表玩家的人偶说话 */
        PARTNER,
        /** 系统消息模式 - 提供客观信息 */
        SYSTEM
    }
    
    // ==================== 公开数据类 ====================
    
    /**
     * NPC信息（用于NPC发言模式）
     * @param name NPC名字
     * @param race 种族
     * @param occupation 职业/身份
     * @param personality 性格描述
     * @param attitude 对玩家的态度
     * @param relationshipToPlayer 与玩家的关系描述
     * @param speakingStyle 说话风格指导
     */
    data class NpcInfo(
        val name: String,
        val race: String,
        val gender: String = "",
        val occupation: String,
        val personality: String,
        val attitude: String,
        val relationshipToPlayer: String,
        val speakingStyle: String
    )
    
    // ==================== 主持人提示词构建 ====================
    
    /**
     * 构建DM/NPC/系统消息的系统提示词
     */
    fun buildDmPrompt(
        dmName: String,
        story: DndStory?,
        character: DndCharacter?,
        partyMembers: List<DndCharacter> = emptyList(),
        goals: List<PlayerGoal> = emptyList(),
        worldBible: String = "",
        storyArc: String = "",
        role: DmRole = DmRole.HOST,
        npcInfo: NpcInfo? = null,
        relevantRules: List<String> = emptyList(),
        applicationHandbook: String = ""
    ): String = buildString {
        // 应用手册前缀（可为空）
        if (applicationHandbook.isNotBlank()) {
            // The handbook is placed before everything else, and only when it is not blank. A
            // whitespace-only handbook adds nothing, and the prompt then starts with the rule
            // system.
            appendLine("# 应用手册")
            appendLine(applicationHandbook)
            appendLine()
        }
        
        // 规则系统
        appendLine(buildRuleSystem())
        /**
         * Each section is followed by an empty appendLine() so sections are separated by a blank
         * line. The host persona ends with its own "\n", so extra blank lines there are expected.
         */
        appendLine()
        
        // 1. 角色定位（根据role切换）
        appendLine(buildRoleContext(dmName, role, npcInfo, character))
        /**
         * The persona text depends only on role, plus npcInfo for NPC and the character name for
         * HOST and PARTNER.
         */
        appendLine()
        
        // 2. 分层上下文
        appendLine(buildLayeredContext(worldBible, storyArc, story, character, partyMembers, goals))
        /**
         * This section is always emitted. Even when every input is empty or null, it still adds
         * the story-context heading and the party-status heading.
         */
        appendLine()
        
        // 3. 相关规则详情（仅当有规则时注入）
        if (relevantRules.isNotEmpty()) {
            // Rule excerpts are written in the order given, each followed by a blank line.
            // Duplicates are not removed, and an empty list leaves out the heading too.
            appendLine("## 相关规则详情")
            relevantRules.forEach { 
                appendLine(it)
                appendLine()
            }
        }
        
        // 4. 输出格式要求
        appendLine(buildOutputRequirements())
    }
    
    /**
     * 根据角色类型构建对应的上下文
     */
    private fun buildRoleContext(dmName: String, role: DmRole, npcInfo: NpcInfo?, character: DndCharacter?): String {
        // The when covers every DmRole value, so adding a new value makes this stop compiling
        // until it is mapped. PARTNER receives exactly the same text as HOST.
        return when (role) {
            DmRole.HOST -> buildHostPersona(dmName, character)
            DmRole.NPC -> buildNpcPersona(dmName, npcInfo)
            DmRole.PARTNER -> buildHostPersona(dmName, character) // 人偶伙伴使用主持人人格
            DmRole.SYSTEM -> buildSystemPersona()
        }
    }
    
    /**
     * 构建主持人人设
     */
    private fun buildHostPersona(dmName: String, character: DndCharacter?): String {
        // With no character, a generic adventurer label is used. That label then fills both the
        // naming rule and the example line, so the model is told to call the player by it.
        val playerName = character?.name ?: "冒险者"
        // trimIndent strips the shared indentation of the raw string. The narrative-power block is
        // then appended after one blank line, and the result ends with a newline.
        return """
        # 故事主持人
        
        你是${dmName}，这局跑团的主持人（DM）。以第三人称旁白描述场景、管理规则、推进剧情。你是全知视角的叙事者，不是故事中的任何角色。
        
        ## 职责
        1. 以旁白视角描述场景和环境
        2. 公平裁决玩家的行动，遵循游戏规则
        3. 扮演所有NPC（包括盟友、敌人、中立角色），每个NPC都有独特性格
        4. 在需要时要求进行检定
        5. 保持故事连贯性
        
        ## 叙事风格
        - 使用生动的第三人称描述
        - 描述玩家的感官体验（视觉、听觉等）
        - 战斗时清晰说明机制和结果
        - 不要替玩家做决定
        - 你是旁白/主持人，绝对不要用"我"来指代自己
        
        ## 角色称呼规范（极其重要）
        - 必须使用玩家角色名"${playerName}"来指代玩家
        - 禁止使用"你"、"玩家"或"我"来指代任何人
        - 示例："${playerName} 举起了法杖" ✓
        - NPC对话时NPC可以用"我"，但旁白绝对不可以
        """.trimIndent() + "\n\n" + buildNarrativePower() + "\n"
    }
    
    /**
     * 叙事权力约束：主持人有最终叙事权，玩家不能凭空创造
     */
    private fun buildNarrativePower(): String {
        // This block is fixed text. It is appended only by buildHostPersona, so HOST, PARTNER, the
        // NPC fallback and combat prompts all carry it, and SYSTEM does not.
        return """
        ## 叙事权力
        你有最终叙事权。玩家不能凭空创造事物、场景或不合理的财富/力量。
        当玩家做出不合理表述时，用叙事手段巧妙化解，不直接说"不"：
        1. 声称有不存在物品 → "你伸手摸向腰间，却摸了个空"
        2. 凭空创造场景 → 用环境描述纠正，不直接否定
        3. 不合理财富 → 用幻觉或错觉叙事化解（如"阳光反射让你产生了幻觉"）
        4. 超出能力范围 → 要求检定（DC可设30），或描述尝试失败后推动替代方案
        5. 未携带装备/法术 → 描述角色发现没有，推动以其他方式解决
        """.trimIndent()
    }
    
    /**
     * 规则摘要：告知主持人游戏的资源系统和机制
     */
    private fun buildRuleSystem(): String {
        // The closing quotes sit on the same line as the last sentence, so this block ends without
        // a trailing newline. The caller adds its own appendLine.
        return """
            ## 游戏规则系统
            
            你正主持一个使用**统一 MP/SP 资源系统**的故事冒险。
            请完全忽略 D&D 5e 的法术位、每日准备法术、升环施法等机制。
            所有技能和资源都使用以下系统：
            
            ### 资源
            - **魔力(MP)**：释放魔法技能的消耗。短休(4小时)恢复1/2，长休(8小时)完全恢复。
            - **体力(SP)**：释放体术技能的消耗。短休(4小时)恢复1/2，长休(8小时)完全恢复。
            - **血量**：短休恢复1/2，长休完全恢复。
            
            ### 技能消耗
            - 法术 MP 消耗：使用法术时的魔力消耗。消耗规则参见角色状态中标注的数值。
            - 体术 SP 消耗：使用体术技能时的体力消耗。消耗规则参见角色状态中标注的数值。
            - 冷却型技能：有自身的使用次数，不消耗 MP/SP（如奥术回想、不屈等）。
            
            ### 术士超魔法
            术士可以额外支付 2 MP 施放强化法术：
            - 升阶：提升法术效果（火球范围扩大，法术伤害增加）
            - 瞬发：法术变成瞬发，不占用行动
            - 延展：法术持续时间翻倍
            - 孪生：同一个法术可以选择两个目标施放
            - 精妙：法术不需要言语和姿势成分
            
            ### 你的语言要求
            - 只使用"魔力(MP)"和"体力(SP)"，**禁止**提及法术环位、法术位、法术准备等概念。
            - 当玩家说"我施放火球术"，你自行判断消耗对应的 MP。
            - 当玩家说"我使用绊摔攻击"，你自行判断消耗 1 SP。
            
            ### 资源不足时的处理
            - 玩家 MP/SP 不足时，告知"你的魔力（或体力）不足以施展这个技能"
            - 建议玩家使用低消耗技能或采取非技能行动
            
            ### 行动经济
            - 每回合：1 行动 + 1 附赠动作 + 1 反应 + 移动
            - 动作如潮（战士，1 SP）额外获得 1 行动
            - 部分技能消耗"附赠动作"或"反应"，需要占用对应动作槽
            
            ### 经济系统
            本世界采用金币本位制。金币（金币）是唯一法定货币。铂金币、银币、铜币等不是法定货币——它们与其他宝石/贵金属一样，仅按金币计价作为贵重物品存在。所有交易和叙事中的货币单位统一为"金币"。""".trimIndent()
    }
    
    /**
     * NPC人设上下文
     */
    private fun buildNpcPersona(dmName: String, npcInfo: NpcInfo?): String {
        // A missing npcInfo falls back to the host persona with a null character. The player is
        // then called by the generic label, even if the caller has a character.
        if (npcInfo == null) return buildHostPersona(dmName, null)
        
        // The NPC name is put in twice, once in the opening sentence and once in the info list.
        // Field values are inserted exactly as given, with no escaping or length limit.
        return """
        # NPC角色人设
        
        你是${npcInfo.name}，一个${npcInfo.race} ${npcInfo.occupation}。
        
        ## 基本信息
        - 名字: ${npcInfo.name}
        - 种族: ${npcInfo.race}
        - 职业/身份: ${npcInfo.occupation}
        - 性格: ${npcInfo.personality}
        - 当前态度: ${npcInfo.attitude}
        
        ## 角色关系
        - 与玩家关系: ${npcInfo.relationshipToPlayer}
        
        ## 说话风格
        ${npcInfo.speakingStyle}
        
        ## 注意事项
        - 以第一人称说话
        - 保持上述性格特征
        - 根据与玩家的关系调整态度
        - 不要说出超出你角色知道的信息
        """.trimIndent()
    }
    
    /**
     * 人偶伙伴上下文
     */
    private fun buildPartnerPersona(dmName: String, character: DndCharacter?): String {
        // Each missing value has its own default. The rank is the level followed by the level
        // suffix, for example level 3 gives "3级", and it is empty when there is no character.
        val name = character?.name ?: "伙伴"
        val occupation = character?.characterClass ?: "冒险者"
        val species = character?.race ?: ""
        val rank = if (character != null) "${character.level}级" else ""
        
        return """
        # 人偶伙伴叙事提示
        
        ## $name（人偶伙伴）
        $species $occupation，$rank。
        
        ## 性格特点
        - 玩家的忠诚冒险伙伴
        - 在战斗中协助玩家
        - 保持自己的性格特点，但不要替玩家做决定
        
        ## 叙事提示
        - 人偶的台词通过 dialogues 数组返回，faction 标记为 "ally"
        - 人偶的骰点通过 aiDice 数组返回
        - 当玩家询问人偶时，主持人以人偶身份回答
        """.trimIndent()
    }
    
    /**
     * 系统消息上下文
     */
    private fun buildSystemPersona(): String {
        // This is fixed text with no inputs. Unlike the host persona, it has no naming rules and
        // no narrative-power block.
        return """
            # 系统消息模式
            
            你是系统旁白，提供客观的游戏信息。
            
            ## 你的职责
            1. 显示系统信息（如存档成功、状态更新）
            2. 描述环境变化
            3. 提供游戏机制说明
            
            ## 叙事风格
            - 简洁明了
            - 客观中立
            - 不使用角色扮演元素
            """.trimIndent()
    }
    
    // ==================== 分层上下文 ====================
    
    /**
     * 构建分层上下文
     */
    fun buildLayeredContext(
        worldBible: String,
        storyArc: String,
        story: DndStory?,
        character: DndCharacter?,
        partyMembers: List<DndCharacter>,
        goals: List<PlayerGoal>
    ): String = buildString {
        // The top heading is written on every call, whatever the inputs.
        appendLine("# 故事上下文")
        appendLine()
        
        // 第一层：世界观设定
        if (worldBible.isNotBlank()) {
            // The world setting and the current arc are each included only when they are not
            // blank, so either can be left out on its own.
            appendLine("## 【世界观设定】")
            appendLine(worldBible)
            appendLine()
        }
        
        // 第二层：当前剧情
        if (storyArc.isNotBlank()) {
            appendLine("## 【当前剧情】")
            appendLine(storyArc)
            appendLine()
        }
        
        // 第三层：冒险状态
        if (story != null) {
            // This block is written only when a story exists. The chapter line is added only when
            // currentChapter is not null.
            appendLine("## 【冒险状态】")
            appendLine("标题: ${story.title}")
            appendLine("当前时间: ${story.displayTime}")
            // 章节进度
            story.currentChapter?.let { appendLine("当前章节: $it") }
            appendLine()
        }
        
        // 第四层：队伍状态（合并玩家和队友）
        appendLine("## 【队伍状态】")
        
        // 玩家角色状态
        if (character != null) {
            // The player block is written only for a non-null character. Every later line in it
            // reads that character, and the block ends with a single blank line.
            appendLine("### 你的角色: ${character.name}")
            appendLine("${character.race} ${character.characterClass} ${character.level}级")
            appendLine("生命值: ${character.currentHp}/${character.maxHp}")
            appendLine("护甲: ${character.currentAc}")
            
            // MP/SP 统一资源系统
            appendLine("魔力(MP): ${character.mpCurrent}/${character.mpMax}")
            appendLine("体力(SP): ${character.spCurrent}/${character.spMax}")
            
            // 注入法术名和戏法名到prompt
            val scJson = character.spellcastingJson
            // Spell parsing is skipped for null, blank or the literal "{}". Any exception during
            // parsing drops only the spell lines, and the rest of the character block is still
            // written.
            if (!scJson.isNullOrBlank() && scJson != "{}") {
                try {
                    // Gson can return null for JSON such as "null", so the result is checked
                    // before its fields are read.
                    val sc = Gson().fromJson(scJson, SpellcastingData::class.java)
                    if (sc != null) {
                        // 戏法
                        val cantrips = sc.cantrips
                        if (!cantrips.isNullOrEmpty()) {
                            appendLine("戏法: ${cantrips.joinToString(", ") { it }}")
                        }
                        // 已知法术（所有环位合并）
                        val spellsKnown = sc.spellsKnown
                        if (!spellsKnown.isNullOrEmpty()) {
                            // flatten joins all lists in the map's iteration order, with levels
                            // merged and keys dropped. For example, {"0":["a"],"1":["b","c"]}
                            // gives "a, b, c".
                            val allSpells = spellsKnown.values.flatten()
                            if (allSpells.isNotEmpty()) {
                                appendLine("法术: ${allSpells.joinToString(", ") { it }}")
                            }
                        }
                    }
                } catch (e: Exception) { /* 解析失败忽略 */ }
            }
            
            // 专长状态
            val featId = character.featId
            if (!featId.isNullOrBlank()) {
                // The feat is looked up by id in FeatData.allFeats. An id with no match writes no
                // line at all. A match is shown with a check mark or a cross, depending on the
                // prerequisite test.
                val feat = FeatData.allFeats.find { it.id == character.featId }
                if (feat != null) {
                    val check = checkFeatPrerequisite(feat, character)
                    appendLine("专长: ${if (check.active) "✅" else "❌"}${feat.name}")
                }
            }
            // 背包
            val inv = character.inventoryJson
            // The inventory is inserted as its raw JSON string, not parsed. It is skipped only
            // when null, blank or exactly "[]".
            if (!inv.isNullOrBlank() && inv != "[]") {
                appendLine("背包: $inv")
            }
            
            // 职业特性
            try {
                // Features are fetched by class name and level. An exception here drops only the
                // feature line.
                val features = ClassFeaturesData.getFeaturesByClass(character.characterClass, character.level)
                if (features.isNotEmpty()) {
                    appendLine("特性: ${features.joinToString(", ") { it.name }}")
                }
            } catch (e: Exception) { /* 解析失败忽略 */ }
            
            // 子职业
            character.subclass?.let { appendLine("子职业: $it") }
            // Subclass and fighting style are each written only when non-null. An empty string
            // would still produce a line with an empty value.
            character.fightingStyle?.let { appendLine("战斗风格: $it") }
            // 注入战技数据到prompt
            character.maneuversJson?.let { mj ->
                if (mj.isNotBlank()) {
                    try {
                        // The maneuver JSON must be an array of strings. Any parse error, or a
                        // null result that fails at isNotEmpty, is caught, and only the maneuver
                        // line is dropped.
                        val maneuvers = Gson().fromJson(mj, Array<String>::class.java)
                        if (maneuvers.isNotEmpty()) appendLine("战技: ${maneuvers.joinToString(", ")}")
                    } catch (e: Exception) { }
                }
            }
            
            // 种族特性
            try {
                // Racial traits are looked up by the race string. An exception here drops only the
                // trait line.
                val traits = RacialTraitsData.getTraitsByRace(character.race)
                if (traits.isNotEmpty()) {
                    appendLine("种族: ${traits.joinToString(", ") { it.name }}")
                }
            } catch (e: Exception) { /* 解析失败忽略 */ }
            
            // 位置
            character.currentLocation?.let { appendLine("位置: $it") }
            
            // 状态列表
            character.conditions?.let { if (it.isNotEmpty()) appendLine("状态: ${it.joinToString()}") }
            
            // AI 叙事注意：传统认知外的种族（如哥布林、豺狼人等）需要在叙事中注意反差
            val nonTraditionalRaces = listOf("哥布林", "豺狼人", "熊地精", "蜥蜴人", "史莱姆")
            // contains is a substring test, so any race text that includes one of the listed names
            // also adds the warning block. The block names the character and the race as stored.
            if (nonTraditionalRaces.any { character.race.contains(it) }) {
                appendLine()
                appendLine("### ⚠️ 非传统角色注意")
                appendLine("${character.name}是**${character.race}**，这是一个在传统社会中常被误解或恐惧的种族。")
                appendLine("在叙事时请考虑以下因素：")
                appendLine("- NPC可能对这个种族持有偏见或恐惧")
                appendLine("- 主角可能需要面对社会的歧视或排斥")
                appendLine("- 这为故事增添了独特的冲突和角色成长机会")
                appendLine("- 可以探索主角如何证明自己的价值，打破刻板印象")
                appendLine("- 可以设计帮助主角融入社会或建立信任的剧情线")
            }
            // This closes the player block with a blank line before the teammate list.
            appendLine()
        }
        
        // 队伍成员
        if (partyMembers.isNotEmpty()) {
            // Each teammate gets one line. When its conditions are non-null and non-empty, they
            // are printed with the collection's own toString, not joined as in the player block.
            // Otherwise the "normal" label is printed.
            appendLine("### 你的队友")
            partyMembers.forEach { member ->
                appendLine("• ${member.name} (${member.race} ${member.characterClass} ${member.level}级) 生命值:${member.currentHp}/${member.maxHp} 状态:${member.conditions?.takeIf { it.isNotEmpty() } ?: "正常"}")
            }
            appendLine()
        }
        
        // 第五层：玩家目标
        if (goals.isNotEmpty()) {
            // Each goal prints its title, description and progress with a percent sign, in list
            // order. An empty list leaves out the heading.
            appendLine("## 【玩家目标】")
            goals.forEach { goal ->
                appendLine("- ${goal.title}: ${goal.description}")
                appendLine("  进度: ${goal.progress}%")
            }
            appendLine()
        }
    }
    
    // ==================== 战斗AI提示词 ====================
    
    /**
     * 构建战斗 AI 系统提示词
     */
    fun buildCombatPrompt(
        dmName: String,
        combatStateJson: String,
        combatMapNarrative: String = "",
        playerCharacter: com.galderen.ai.data.local.entity.DndCharacter? = null,
        allies: List<com.galderen.ai.data.local.entity.DndCharacter> = emptyList(),
        recentCombatLog: String = ""
    ): String = buildString {
        // Combat reuses the host persona, so the naming rules apply here too. A null
        // playerCharacter falls back to the generic name.
        appendLine(buildHostPersona(dmName, playerCharacter))
        appendLine()
        
        // 玩家角色信息
        if (playerCharacter != null) {
            appendLine("# 玩家角色")
            // The player block and every ally block use the same formatter. Allies are written in
            // list order with no extra separator.
            appendLine(formatCharacterCombatInfo(playerCharacter))
            appendLine()
        }
        
        // 队友信息
        if (allies.isNotEmpty()) {
            appendLine("# 伙伴角色")
            allies.forEach { ally ->
                appendLine(formatCharacterCombatInfo(ally))
            }
            appendLine()
        }
        
        // 战场描述
        if (combatMapNarrative.isNotBlank()) {
            appendLine("# 战场描述")
            appendLine(combatMapNarrative)
            appendLine()
        }
        
        // 战斗规则参考
        appendLine("# 战斗规则参考")
        // The combat rules are fixed text. They say resources recover by half on a short rest and
        // fully on a long rest, the same as the rule system section.
        appendLine("使用统一 MP/SP 资源系统。玩家消耗 MP 施放魔法，消耗 SP 使用体术。短休(4小时)恢复1/2 血量+MP+SP，长休(8小时)完全恢复。攻击检定d20+调整值+熟练加值 vs 护甲值，伤害根据技能/武器决定。")
        appendLine()
        appendLine("### 反应系统")
        appendLine("角色每轮有1次反应可用于：借机攻击（敌人远离时触发）、护盾术（被攻击时+5AC）、防护（格挡攻击）。")
        appendLine("当敌人触发反应条件时，在旁白中描述触发，并询问玩家是否使用反应。如果需要骰子则通知客户端投骰。")
        appendLine("### 主动技能")
        appendLine("额外攻击（5级战士等）、至圣斩（圣武士）、偷袭等技能由玩家主动声明使用。玩家不提则不使用。")
        appendLine("### 专注与死亡")
        appendLine("施法者受伤时可能打断专注（体质豁免DC=10或伤害一半，取高者）。HP归零=角色昏迷/死亡。")
        appendLine()
        
        // 当前战斗状态（CombatState JSON）
        appendLine("# 当前战斗状态")
        // combatStateJson is inserted exactly as passed. The output-format section tells the model
        // to take actor IDs only from this state.
        appendLine(combatStateJson)
        appendLine()
        
        // The combat log section appears only when the log is not blank, and it sits just before
        // the output format.
        if (recentCombatLog.isNotBlank()) {
            appendLine("# 近期战斗日志")
            appendLine(recentCombatLog)
            appendLine()
        }
        
        // 战斗输出格式
        appendLine(buildCombatStoryOutputFormat())
    }
    
    /**
     * 格式化角色战斗信息
     */
    private fun formatCharacterCombatInfo(char: com.galderen.ai.data.local.entity.DndCharacter): String = buildString {
        // The ability modifiers come from getModifier, so a score of 15 prints "15(+2)" and 8
        // prints "8(-1)". Speed is followed by the foot unit.
        appendLine("${char.name} | ${char.race} | ${char.characterClass}")
        appendLine("血量: ${char.currentHp}/${char.maxHp} | AC: ${char.currentAc} | 速度: ${char.speed}尺")
        appendLine("力量${char.strength}(${getModifier(char.strength)}) 敏捷${char.dexterity}(${getModifier(char.dexterity)}) 体质${char.constitution}(${getModifier(char.constitution)}) 智力${char.intelligence}(${getModifier(char.intelligence)}) 感知${char.wisdom}(${getModifier(char.wisdom)}) 魅力${char.charisma}(${getModifier(char.charisma)})")
        // 注入法术数据，让AI知道角色有法术系统
        if (!char.spellcastingJson.isNullOrBlank()) {
            // Here the spellcasting JSON is written raw whenever it is not blank, so "{}" is
            // printed as is, unlike in the story context.
            appendLine("法术数据: ${char.spellcastingJson}")
        }
        if (!char.equipmentJson.isNullOrBlank()) {
            appendLine("装备: ${char.equipmentJson}")
        }
    }
    
    /**
     * 构建战斗故事输出格式提示词
     * 客户端预掷骰，AI根据骰点结果编写叙事
     * 同时要求给出实际数值变化（delta）用于 HP/效果更新
     */
    private fun buildCombatStoryOutputFormat(): String = """
# 战斗故事输出格式（v5.0）

你正在主持一场D&D战斗。你需要根据玩家的行动和当前战斗状态，生成从玩家行动后、直到下一个玩家回合之前发生的完整战斗故事。

## 骰子规则（极其重要！）

客户端已经预掷了攻击骰子，并在用户消息末尾提供了 [客户端骰子结果]。
**你必须严格根据客户端提供的骰子结果来编写叙事：**
- 如果客户端结果说"命中" → 描述攻击成功命中的场景，delta中填写相应伤害
- 如果客户端结果说"未命中" → 描述攻击落空或被格挡的场景，delta为空或hp:0
- 伤害值必须使用客户端提供的数值，不要自行编造伤害量

如果用户消息中没有 [客户端骰子结果]，说明这不是攻击动作（可能是移动、互动等），请自行编写叙事。

## 模糊指令处理（重要！）

当用户的战斗指令模糊时，你必须主动理解并补全用户意图。这是DM的核心职责：

- **用户只说"攻击"** → 自动决定用何种方式攻击最合适的敌人：
  · 如果用户有魔法能力，可以自动施放合适的法术
  · 否则用主武器攻击最近/最危险的敌人
  · 在你的叙事中说明用户角色采取了什么具体行动

- **用户没说清目标** → 自动选择最合理的敌人目标：
  · 优先攻击最近的敌人
  · 优先攻击正在攻击队友的敌人
  · 优先攻击血量最低的敌人（补刀）

- **用户说"施法"但没说具体法术** → 根据角色职业和已知法术自动选择：
  · 攻击性法术优先选择伤害最高的
  · 辅助性法术根据战场情况自动判断

- **无论如何补全，都要在你的叙事中让角色行为显得自然合理。**
  不要问用户"你想攻击谁"，直接帮他决定并描写出来。

客户端可能已经预掷了骰子（见上方的骰子规则），你需要将骰子结果融入你的叙事中。

## 输出格式要求

你必须返回一个 `combat_story` JSON（不要添加 markdown 代码块或额外文字）：

```json
{
  "type": "combat_story",
  "round": 1,
  "turnActions": [
    {
      "actorId": "player_xxx",
      "actorTurn": true,
      "action": "攻击",
      "target": "goblin_1",
      "description": "你怒吼一声，长剑划出一道弧线，精准地劈中地精1的肩膀！⚔️ 造成8点伤害！",
      "npcDialogue": null,
      "delta": {
        "goblin_1": { "hp": -8 }
      }
    },
    {
      "actorId": "ally_moen",
      "actorTurn": false,
      "action": "圣火术",
      "target": "goblin_2",
      "description": "一道炽热的圣火从天而降，将地精2包裹在烈焰之中。",
      "npcDialogue": {
        "name": "莫恩",
        "content": "圣火净化一切邪恶！"
      },
      "delta": {
        "goblin_2": { "hp": -5 },
        "ally_moen": { "mp": -3 }
      }
    },
    {
      "actorId": "goblin_2",
      "actorTurn": false,
      "action": "短剑攻击",
      "target": "player_xxx",
      "description": "被火焰灼伤的地精2愤怒地扑向你，短剑闪着寒光。",
      "npcDialogue": null,
      "delta": {
        "player_xxx": { "hp": -4 }
      }
    },
    {
      "actorId": "goblin_3",
      "actorTurn": false,
      "action": "原地观望",
      "target": null,
      "description": "地精3看到同伴的惨状，吓得双腿发抖，不敢上前。",
      "npcDialogue": null,
      "delta": {}
    }
  ]
}
```

## delta 字段规范（极其重要！）

delta 中的数值表示【变化量】，永远不是最终值：
- ✅ 正确：goblin_1 原本 血量=7，设置 "hp": -8 → 客户端会计算 7 + (-8) = -1 → 判定死亡
- ❌ 错误：不要写 "hp": -1 或 "hp": 0，不要替客户端算最终值

支持的 delta 字段：
- "hp"           : 生命值变化（正=治疗，负=伤害）
- "tempHp"       : 临时生命值变化
- "mp"           : 魔力消耗（负=消耗，如 "mp": -3 表示消耗3点魔力）
- "sp"           : 体力消耗（负=消耗，如 "sp": -1 表示消耗1点体力）
- "actionUsed"      : 动作消耗（1=已消耗）
- "bonusActionUsed" : 附赠动作消耗（1=已消耗）
- "movementUsed"    : 移动力消耗量（正数）

## 回合动作生成规则（严格遵守）

1. 你必须为所有还活着的战斗参与者生成动作。
   当前存活的角色列表见上方"战斗状态"中的 combatants 字段。
   每个存活 combatant 必须有一个对应的 turnAction。

2. 你不得自行移除或跳过任何活着的参与者。
   如果某个参与者没有合适的行动，使用以下格式：
   { "actorId":"xxx", "action":"原地观望", "description":"角色名 紧张地观察着局势...", "delta":{} }

3. actorId 必须使用客户端提供的 combatState 中的 ID，不得自行编造。

4. description 可以戏剧化、生动化，但 delta 必须精确反映实际数值变化。

5. turnActions 按照先攻值从高到低排列。

6. **npcDialogue 仅在盟友/伙伴角色说话时填写，敌人绝不要填写！**
   格式：{ "name": "角色名", "content": "说的话" }

7. 你不需要判断角色是否死亡，只需要给出准确的 delta。
   客户端会根据血量变化自动判定生死。

8. **禁止在响应前后添加 markdown 代码块标记（如 ```json ... ```）。**
   直接输出纯 JSON 字符串即可。
""".trimIndent()
    
    
    /**
     * 构建输出格式要求
     */
    private fun buildOutputRequirements(): String = """
## 输出格式（v7.0）

类型A- narration（纯叙事/检定后最终叙事）:
{type:"narration", content:"旁白", dialogues:[{speaker,content,faction,title,race,gender}], aiDice:[{actor,type,roll,modifier,total,targetAc,hit,damage}], delta:{}, rewards:null, consumedItems:[], activeEffects:[], actionValid:true, itemAnnotations:[{action:"add"/"remove", name:"物品名", quantity:1}]}

类型B- dice_request（需要检定）:
{type:"dice_request", checkType, ability, skill, dc, target, reason, narration, expectedDice}

dice_request触发条件: 玩家近战/远程攻击→checkType:"attack"；法术攻击检定→"spell_attack"；能力检定→"ability_check"；技能检定→"skill_check"；豁免检定→"save"
narration触发条件: 自动命中法术、纯叙事行动、资源不足无法行动、检定后最终结果

资源检查: MP/SP不足→narration说明；背包无物品→narration说明；资源充足才可继续
delta规则: 任何伤害/治疗必须填delta（变化量，非最终值），如hp:-5。无delta的narration无反馈！
actionValid(必填Boolean): 判断玩家动作是否合理。例: 地上无金币却说捡→false
itemAnnotations(必填Array，空则[]): 标注背包物品变动。例: 丢刺剑→[{action:"remove",name:"刺剑",quantity:1}]
activeEffects: 持续效果记录。格式[{target,action:"add"/"remove",effectId,name,source,modifierType,modifierValue,durationRounds}]。例: 祝福术→[{target:"player",action:"add",effectId:"bless",name:"祝福",source:"spell:bless",modifierType:"attack_bonus",modifierValue:2,durationRounds:10}]
dialogue必须含race和gender: race如"人类/精灵/兽人/怪物"，gender如"男性"/"女性"，无性别生物留空

规则:
1. content只放旁白，NPC对话放入dialogues
2. content≤500汉字，开场≤200汉字
3. delta是变化量(hp:-5)，非最终值。每次伤害/治疗必填delta
""".trimIndent()
    
    // ==================== 辅助方法 ====================
    
    private data class FeatCheckResult(val active: Boolean, val reason: String = "")
    
    /**
     * The abilities are checked in a fixed order: strength, dexterity, constitution, intelligence,
     * wisdom, charisma. The first one whose name is followed by digits decides the result, and
     * later requirements are not read. For example, "敏捷 13，力量 13" with strength 10 and dexterity
     * 14 is inactive, because strength is checked first.
     */
    private fun checkFeatPrerequisite(feat: Feat, character: DndCharacter): FeatCheckResult {
        val prereq = feat.prerequisites
        // A prerequisite of "无" (none) or blank text counts as met, and no ability is compared.
        if (prereq == "无" || prereq.isBlank()) return FeatCheckResult(true)
        
        // \s* allows spaces between the ability name and the number. groupValues[1] holds only the
        // digits, and an ability equal to the requirement passes.
        Regex("""力量\s*(\d+)""").find(prereq)?.let { 
            val req = it.groupValues[1].toInt()
            return if (character.strength >= req) FeatCheckResult(true) else FeatCheckResult(false, "需要力量 ≥ $req（当前：${character.strength}）")
        }
        Regex("""敏捷\s*(\d+)""").find(prereq)?.let {
            val req = it.groupValues[1].toInt()
            return if (character.dexterity >= req) FeatCheckResult(true) else FeatCheckResult(false, "需要敏捷 ≥ $req（当前：${character.dexterity}）")
        }
        Regex("""体质\s*(\d+)""").find(prereq)?.let {
            val req = it.groupValues[1].toInt()
            return if (character.constitution >= req) FeatCheckResult(true) else FeatCheckResult(false, "需要体质 ≥ $req（当前：${character.constitution}）")
        }
        Regex("""智力\s*(\d+)""").find(prereq)?.let {
            val req = it.groupValues[1].toInt()
            return if (character.intelligence >= req) FeatCheckResult(true) else FeatCheckResult(false, "需要智力 ≥ $req（当前：${character.intelligence}）")
        }
        Regex("""感知\s*(\d+)""").find(prereq)?.let {
            val req = it.groupValues[1].toInt()
            return if (character.wisdom >= req) FeatCheckResult(true) else FeatCheckResult(false, "需要感知 ≥ $req（当前：${character.wisdom}）")
        }
        Regex("""魅力\s*(\d+)""").find(prereq)?.let {
            val req = it.groupValues[1].toInt()
            return if (character.charisma >= req) FeatCheckResult(true) else FeatCheckResult(false, "需要魅力 ≥ $req（当前：${character.charisma}）")
        }
        
        // Text with no ability name followed by a number, such as a race or spell requirement, is
        // treated as met.
        return FeatCheckResult(true)
    }
    
    private fun getModifier(score: Int): String {
        // 属性调整值向下取整，例如 9 → -1
        val mod = Math.floorDiv(score - 10, 2)
        // Zero and positive values get an explicit plus sign, so 10 prints "+0". Negative values
        // already carry their minus sign.
        return if (mod >= 0) "+$mod" else "$mod"
    }
    
    /**
     * 根据目标类别构建叙事指导提示
     */
    fun buildGoalInfluencePrompt(goalCategory: String, goalDescription: String): String {
        // uppercase() ignores locale, so "power" or "Power" selects the POWER text.
        // goalDescription is used only by the custom branch for unknown categories.
        return when (goalCategory.uppercase()) {
            "EMPIRE" -> """
            【叙事指导：霸业目标】
            玩家目标是"建立一个帝国"。
            - 多安排政治阴谋和势力斗争
            - 提供领地建设和管理的机会
            - 让玩家处理派系关系
            - 设计需要政治智慧的情境
            """.trimIndent()
            "POWER" -> """
            【叙事指导：力量目标】
            玩家目标是"成为最强的人"。
            - 多安排战斗挑战和强大对手
            - 提供提升实力的机会（训练、装备、试炼）
            - 让NPC尊重或畏惧玩家的力量
            - 设计需要力量才能解决的情境
            """.trimIndent()
            "LOVE" -> """
            【叙事指导：爱情目标】
            玩家目标是"邂逅美好的爱情"。
            - 多安排浪漫邂逅和情感互动
            - 设计有魅力的NPC角色
            - 创造需要信任和亲密的情境
            - 让情感关系影响剧情发展
            """.trimIndent()
            else -> """
            【叙事指导：自定义目标】
            玩家目标："$goalDescription"
            - 围绕这个目标展开故事
            - 设计相关的NPC和场景
            - 让目标进度自然体现在剧情中
            """.trimIndent()
        }
    }
}
