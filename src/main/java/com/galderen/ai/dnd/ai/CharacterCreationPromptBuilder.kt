/*
 * Builds the text prompts sent to a language model during character creation, each function
 * returning fixed Chinese instructions with the caller's choices inserted. The object holds no
 * state, so the functions can be called in any order. Their parameters follow a selection order:
 * race needs nothing, class takes the race, background takes race and class, and advice, name and
 * story prompts take the accumulated choices. Only the attribute-advice prompt uses the two
 * private lookup tables. isMonsterRace is a standalone substring test that none of the builders
 * call.
 */
package com.galderen.ai.dnd.ai

/**
 * 角色创建 AI 提示词构建器
 * 
 * 用于生成桌面角色创建的 AI 推荐提示
 */
object CharacterCreationPromptBuilder {
    
    /**
     * 生成种族推荐提示
     */
    fun buildRaceRecommendationPrompt(): String {
        // The raw string has no trimIndent because its lines already start at column zero. It
        // lists ten standard and three extended races and asks for exactly three picks in a
        // numbered format.
        return """为桌面角色扮演游戏推荐3个种族。

可选种族（SRD 5.1 + 扩展）：

## 标准种族
- 龙裔：力量+2，魅力+1，吐息武器，伤害抗性
- 矮人：体质+2，黑暗视觉，矮人韧性，石中精妙
- 精灵：敏捷+2，黑暗视觉，敏锐感官，妖精血统，出神
- 侏儒：智力+2，黑暗视觉，侏狡黠
- 半身人：敏捷+2，幸运，勇敢，灵巧
- 半精灵：魅力+2，另两项+1，黑暗视觉，多才多艺
- 半兽人：力量+2，体质+1，黑暗视觉，不屈，凶恶攻击
- 人类：全属性+1（标准）或两项+1+专长（变体）
- 提夫林：智力+1，魅力+2，黑暗视觉，地狱抗性，法术
- 兽人：力量+2，体质+1，黑暗视觉，坚韧，狂暴冲锋

## 扩展怪物种族（非传统选择，带来独特叙事体验）
- 哥布林：敏捷+2，体质+1，小型体型，黑暗视觉，迅捷逃脱者，狡诈伏击
- 豺狼人：力量+2，敏捷+1，黑暗视觉，狂暴咬噬，狩猎天性，恐惧嚎叫
- 熊地精：力量+2，敏捷+1，黑暗视觉，长臂，恐怖伏击，潜行专家

推荐要求：
1. 考虑多样性（近战/施法/辅助平衡）
2. 每个推荐附带一句话简介
3. 说明适合的职业方向
4. 对于怪物种族，说明独特的叙事可能性（如面对偏见、证明自己等）

输出格式：
1. [种族名] - [一句话简介] - 适合：[职业方向]
2. ...
3. ..."""
    }
    
    /**
     * 生成职业推荐提示
     */
    fun buildClassRecommendationPrompt(selectedRace: String): String {
        // trimIndent runs after interpolation and strips the shared leading spaces plus the blank
        // first and last lines. selectedRace is inserted verbatim with no check that it is one of
        // the listed races.
        return """
        玩家选择了${selectedRace}种族。推荐3个契合的职业。
        
        可选职业（SRD 5.1）：
        - 野蛮人：d12生命骰，狂暴，无甲防御，蛮道
        - 吟游诗人：d8生命骰，吟游激励，万事通，专精，法术
        - 牧师：d8生命骰，神授领域，引导神力，摧毁不死生物，法术
        - 德鲁伊：d8生命骰，荒野形态，德鲁伊结社，法术
        - 战士：d10生命骰，战斗风格，回气，动作如潮，额外攻击
        - 武僧：d8生命骰，无甲防御，武术，气，震惧掌
        - 圣武士：d10生命骰，圣疗，神佑，守护灵光，勇气灵光，法术
        - 游侠：d10生命骰，宿敌，自然探索者，屠魔者，法术
        - 游荡者：d8生命骰，偷袭，狡猾行动，直觉闪避，可靠才能
        - 术士：d6生命骰，魔力，超魔法，术法起源，法术
        - 邪术师：d8生命骰，异界宗主，契约魔法，契约恩惠，法术
        - 法师：d6生命骰，法术书，秘法回想，法术精通，法术
        
        推荐要求：
        1. 种族能力加成与职业主要属性匹配
        2. 种族特色能力与职业特性协同
        3. 玩法风格多样性（近战/远程/施法）
        
        输出格式：
        1. [职业名] - [推荐理由，包括属性匹配和玩法风格] - 角色定位
        2. ...
        3. ...
        """.trimIndent()
    }
    
    /**
     * 生成背景推荐提示
     */
    fun buildBackgroundRecommendationPrompt(selectedRace: String, selectedClass: String): String {
        // Race and class appear together in one line so the model can judge whether the race,
        // class and background make sense as a story.
        return """
        玩家是${selectedRace} ${selectedClass}。推荐3个契合的背景。
        
        可选背景（SRD 5.1）：
        - 侍僧：洞悉、宗教熟练，庇护所特性
        - 骗子：欺瞒、巧手熟练，虚假身份特性
        - 罪犯：欺瞒、隐匿熟练，罪犯联络特性
        - 艺人：杂技、表演熟练，大众欢迎特性
        - 平民英雄：驯兽、生存熟练，乡民共情特性
        - 公会工匠：洞悉、游说熟练，公会成员特性
        - 隐士：医药、宗教熟练，发现特性
        - 贵族：历史、游说熟练，权位特性
        - 智者：奥秘、历史熟练，研究者特性
        - 水手：运动、察觉熟练，船舶通行特性
        - 士兵：运动、威吓熟练，军阶特性
        - 流浪儿：巧手、隐匿熟练，城市秘密特性
        
        推荐要求：
        1. 技能熟练与职业需求匹配
        2. 背景特性在冒险中有用
        3. 叙事上合理（种族+职业+背景的故事性）
        
        输出格式：
        1. [背景名] - [推荐理由，包括技能匹配和叙事合理性] - 特性：[特性名称]
        2. ...
        3. ...
        """.trimIndent()
    }
    
    /**
     * 生成属性分配建议提示
     */
    fun buildAttributeAdvicePrompt(race: String, characterClass: String): String {
        // The cost table is non-linear: 14 costs 7 and 15 costs 9. For example, 15, 14, 13, 12, 10
        // and 8 cost 9+7+5+4+2+0 = 27, which uses the whole budget. Both helper lookups run while
        // the string is built and return single lines, so trimIndent still finds a common indent.
        return """
        为${race} ${characterClass}提供属性分配建议。
        
        购点法规则：
        - 预算：27点
        - 范围：8-15（最终值含种族加值可达20）
        - 成本：8(0), 9(1), 10(2), 11(3), 12(4), 13(5), 14(7), 15(9)
        
        ${race}的种族加成：${getRaceBonusDescription(race)}
        
        ${characterClass}的主要属性：${getClassPrimaryStats(characterClass)}
        
        请提供：
        1. 推荐的属性分配（基础值+种族加值=最终值）
        2. 简要的分配理由
        3. 使用的点数和剩余点数
        
        输出格式：
        推荐分配：
        - 力量: X (+种族=Y)
        - 敏捷: X (+种族=Y)
        - 体质: X (+种族=Y)
        - 智力: X (+种族=Y)
        - 感知: X (+种族=Y)
        - 魅力: X (+种族=Y)
        
        理由：[简要说明]
        点数使用：X/27，剩余：Y
        """.trimIndent()
    }
    
    /**
     * 生成怪物种族专属背景故事提示
     */
    fun buildMonsterRaceStoryPrompt(race: String, characterClass: String, background: String): String {
        // The emoji headings fix the order of the four reply sections, which is probably how the
        // reply is meant to be read back.
        return """
        玩家创建了一个非传统角色：${race} ${characterClass}，背景为${background}。
        
        这是一个在传统社会中被视为怪物或敌人的种族，但玩家选择扮演这样一个角色。
        
        请为这个特殊角色设计：
        
        1. **独特背景故事**（150-200字）：
           - 角色如何离开自己的族群/部落
           - 是什么驱使角色进入文明社会
           - 角色与人类社会的第一接触经历
           
        2. **预设冲突**（2-3个）：
           - 与种族刻板印象相关的问题
           - 来自社会的偏见或恐惧
           - 个人内心挣扎或文化冲突
           
        3. **独特优势**：
           - 这个种族在冒险中能提供的独特视角或能力
           - 可能获得的特殊盟友或资源
           
        4. **故事发展建议**：
           - 如何在故事中自然地融入种族相关的冲突
           - 角色成长的可能方向
           - 打破偏见、建立信任的剧情机会
        
        语气：既要承认种族带来的挑战，也要展现角色的英雄潜力和成长空间。
        
        输出格式：
        📖 背景故事
        [背景故事内容]
        
        ⚔️ 预设冲突
        1. [冲突描述]
        2. [冲突描述]
        3. [冲突描述]
        
        ✨ 独特优势
        [优势描述]
        
        🌟 故事发展建议
        [建议内容]
        """.trimIndent()
    }
    
    /**
     * 判断种族是否为怪物种族
     */
    fun isMonsterRace(race: String): Boolean {
        // The array is rebuilt on every call. It also contains 史莱姆, which the race prompt does not
        // offer.
        val monsterRaces = arrayOf("哥布林", "豺狼人", "熊地精", "半兽人", "兽人", "史莱姆")
        // This is a substring test, not an equality test. Any name containing 兽人, such as 半兽人,
        // matches. A longer name that merely contains one of these words is also treated as a
        // monster race.
        return monsterRaces.any { race.contains(it) }
    }
    
    /**
     * 生成姓名建议提示
     */
    fun buildNameGenerationPrompt(
        race: String,
        characterClass: String,
        gender: String = "random"
    ): String {
        // Only the exact default "random" asks for mixed-gender names. Any other value, including
        // a different spelling, is inserted as "适合<value>".
        return """
        为${race} ${characterClass}生成3个名字建议。
        
        要求：
        1. 符合${race}的命名风格和文化特征
        2. 适合${characterClass}的气质
        3. ${if (gender == "random") "混合男女名字" else "适合$gender"}
        4. 包含中文翻译
        
        输出格式：
        1. [原名] ([中文翻译]) - [含义或风格说明]
        2. ...
        3. ...
        """.trimIndent()
    }
    
    /**
     * 生成背景故事提示
     */
    fun buildBackstoryPrompt(
        name: String,
        race: String,
        characterClass: String,
        background: String
    ): String {
        // The closing line asks for bare story text without a title, so the reply can be shown as
        // returned.
        return """
        为以下角色生成一个简短的背景故事（100-150字）：
        
        - 名字: $name
        - 种族: $race
        - 职业: $characterClass
        - 背景: $background
        
        要求：
        1. 包含一个推动角色冒险的动机
        2. 提及一个重要的关系（家人/导师/朋友/仇敌）
        3. 留下一个未解之谜或目标
        4. 风格：奇幻冒险，略带神秘
        
        直接输出故事文本，不要添加标题。
        """.trimIndent()
    }
    
    // === 辅助函数 ===
    
    private fun getRaceBonusDescription(race: String): String {
        // Matching uses exact names. Subrace names such as 高等精灵 fall to the generic else text, and
        // 半兽人 and 兽人 share the same bonus text.
        return when(race) {
            "人类" -> "全属性+1 或 两项+1+专长"
            "精灵" -> "敏捷+2, 亚种+1"
            "半精灵" -> "魅力+2, 另两项+1"
            "矮人" -> "体质+2, 亚种+1"
            "侏儒" -> "智力+2, 亚种+1"
            "半身人" -> "敏捷+2, 亚种+1"
            "龙裔" -> "力量+2, 魅力+1"
            "提夫林" -> "智力+1, 魅力+2"
            "半兽人" -> "力量+2, 体质+1"
            "兽人" -> "力量+2, 体质+1"
            else -> "根据具体种族"
        }
    }

    private fun getClassPrimaryStats(characterClass: String): String {
        // 术士 and 邪术师 share one branch. Any class name not listed exactly returns the generic
        // fallback.
        return when(characterClass) {
            "战士" -> "力量或敏捷（攻击）"
            "术士", "邪术师" -> "魅力（法术）"
            "武僧" -> "敏捷（攻击和AC）、感知（气）"
            "法师" -> "智力（法术）"
            "游侠" -> "敏捷（攻击）、感知（法术）"
            "牧师" -> "感知（法术）"
            "圣武士" -> "力量（攻击）、魅力（法术）"
            "德鲁伊" -> "感知（法术）"
            "游荡者" -> "敏捷（攻击和AC）"
            "野蛮人" -> "力量（攻击）、体质（HP和狂暴）"
            "吟游诗人" -> "魅力（法术和激励）"
            else -> "根据具体职业"
        }
    }
}
