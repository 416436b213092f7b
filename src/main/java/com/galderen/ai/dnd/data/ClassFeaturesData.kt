/*
 * Serves fixed per-class feature tables and two queries over them. A caller passes a Chinese class
 * name and an optional level to getFeaturesByClass, which picks one table through an exact-match
 * when expression and keeps only entries whose level is at or below the given one.
 * getFeatureDescription builds on that call at the default level and looks up one entry by its
 * exact name. There is no mutable state, so the two functions can be called in any order. An
 * unknown class name gives an empty list or the "未知特性" text rather than an exception.
 */
package com.galderen.ai.dnd.data

/**
 * Static feature tables for the twelve classes, looked up by their Chinese class name through
 * getFeaturesByClass. Each list is built once, when the object is first used, and is exposed as a
 * read-only List. Each entry holds a name, an unlock level from 1 to 20, a description, and a
 * free-text uses. uses is empty when no use limit is given, and nothing in this object
 * parses it.
 */
object ClassFeaturesData {
    
    /**
     * Served for the key "战士". Entries are in ascending level order. Higher tiers such as 额外攻击（2）
     * and 不屈（2） are separate entries that sit beside the lower tier rather than replacing it. A
     * level-13 query therefore returns both 不屈 and 不屈（2）, 11 entries in all. A level-5 query
     * returns 6 entries: the two level-1 entries, 动作如潮, 武术范型, and the two level-5 entries. Of the
     * 12 entries, 5 have a non-empty uses.
     */
    val fighterFeatures = listOf(
        ClassFeature(
            name = "战斗风格",
            level = 1,
            description = "选择一种战斗风格：箭术、防御、对决、双武器战斗、守护、重武器",
            uses = ""
        ),
        ClassFeature(
            name = "回气",
            level = 1,
            description = "使用附赠动作恢复1d10+战士等级的生命值",
            uses = "1次/短休"
        ),
        ClassFeature(
            name = "动作如潮",
            level = 2,
            description = "在你的回合执行一个额外动作",
            uses = "1次/短休"
        ),
        ClassFeature(
            name = "武术范型",
            level = 3,
            description = "选择一种武术范型，获得范型特性",
            uses = ""
        ),
        ClassFeature(
            name = "额外攻击",
            level = 5,
            description = "攻击动作可以攻击两次",
            uses = ""
        ),
        ClassFeature(
            name = "反应攻击",
            level = 5,
            description = "当一个生物攻击你时，你可以用反应进行反击",
            uses = ""
        ),
        ClassFeature(
            name = "凛然威仪",
            level = 7,
            description = "你的存在本身就令人敬畏",
            uses = ""
        ),
        ClassFeature(
            name = "不屈",
            level = 9,
            description = "重新掷一次失败的豁免检定",
            uses = "1次/长休"
        ),
        ClassFeature(
            name = "额外攻击（2）",
            level = 11,
            description = "攻击动作可以攻击三次",
            uses = ""
        ),
        ClassFeature(
            name = "再生",
            level = 11,
            description = "你的生命值降到0时，可以选择变为1点",
            uses = "1次/长休"
        ),
        ClassFeature(
            name = "不屈（2）",
            level = 13,
            description = "可以使用2次不屈",
            uses = "2次/长休"
        ),
        ClassFeature(
            name = "额外攻击（3）",
            level = 20,
            description = "攻击动作可以攻击四次",
            uses = ""
        )
    )
    
    /**
     * Served for the key "法师". The list is not in level order, because the level-1 entries 戏法 and
     * 法术书 come after the level-2 奥术传承. Since filtering keeps list order, a level-1 query returns
     * 法术施放, 奥术回想, 戏法, 法术书 in that sequence. The entry named Signature法术 mixes scripts, so
     * getFeatureDescription finds it only when given exactly that string.
     */
    val wizardFeatures = listOf(
        ClassFeature(
            name = "法术施放",
            level = 1,
            description = "你可以施放法师法术列表中的法术",
            uses = ""
        ),
        ClassFeature(
            name = "奥术回想",
            level = 1,
            description = "短休时恢复一些已使用的法术位",
            uses = "1次/短休"
        ),
        ClassFeature(
            name = "奥术传承",
            level = 2,
            description = "选择一种奥术传承，获得传承特性",
            uses = ""
        ),
        ClassFeature(
            name = "戏法",
            level = 1,
            description = "你可以无限次施放已知的戏法",
            uses = ""
        ),
        ClassFeature(
            name = "法术书",
            level = 1,
            description = "你可以将新法术抄录到法术书中",
            uses = ""
        ),
        ClassFeature(
            name = "法术回想",
            level = 2,
            description = "短休时恢复已使用的1环法术位",
            uses = "1次/短休"
        ),
        ClassFeature(
            name = "奥术传承特性",
            level = 6,
            description = "根据选择的传承获得额外特性",
            uses = ""
        ),
        ClassFeature(
            name = "法术精通",
            level = 18,
            description = "你可以准备更多法术",
            uses = ""
        ),
        ClassFeature(
            name = "法术秘法",
            level = 18,
            description = "你可以将1环和2环法术作为戏法施放",
            uses = ""
        ),
        ClassFeature(
            name = "Signature法术",
            level = 20,
            description = "选择两个3环法术，可以 always prepared",
            uses = ""
        )
    )
    
    /**
     * Served for the key "游荡者". Its 9 entries are in ascending order, each at a different level,
     * and every uses is empty. For example, a level-10 query stops after 反射闪避 at level 7 and
     * returns 5 entries.
     */
    val rogueFeatures = listOf(
        ClassFeature(
            name = "偷袭",
            level = 1,
            description = "如果攻击有优势或使用灵巧武器，额外造成1d6伤害",
            uses = ""
        ),
        ClassFeature(
            name = "巧手",
            level = 2,
            description = "可以在战斗中用附赠动作进行疾走、撤离或隐藏",
            uses = ""
        ),
        ClassFeature(
            name = "选择范型",
            level = 3,
            description = "选择一种游荡者范型",
            uses = ""
        ),
        ClassFeature(
            name = "直觉闪避",
            level = 5,
            description = "被攻击时可以用反应将伤害减半",
            uses = ""
        ),
        ClassFeature(
            name = "反射闪避",
            level = 7,
            description = "敏捷豁免成功时不受伤害",
            uses = ""
        ),
        ClassFeature(
            name = "可靠才能",
            level = 11,
            description = "熟练技能检定掷出9或更低视为10",
            uses = ""
        ),
        ClassFeature(
            name = "盲感",
            level = 14,
            description = "感知10尺内的隐形生物",
            uses = ""
        ),
        ClassFeature(
            name = "滑溜心灵",
            level = 15,
            description = "获得智力、智慧和魅力豁免的熟练",
            uses = ""
        ),
        ClassFeature(
            name = "幸运一击",
            level = 20,
            description = "攻击未命中时可以重掷",
            uses = ""
        )
    )
    
    /**
     * Served for the key "牧师". Entries are out of level order, because the level-5 破坏亡灵 sits after
     * the level-20 entry. uses here includes "1次/7日", which is a day count rather than a
     * rest type. Any reader of this field cannot assume a "/短休" or "/长休" suffix.
     */
    val clericFeatures = listOf(
        ClassFeature(
            name = "法术施放",
            level = 1,
            description = "你可以施放牧师法术列表中的法术",
            uses = ""
        ),
        ClassFeature(
            name = "引导神力",
            level = 2,
            description = "使用神祇赋予的特殊能力",
            uses = "1次/短休"
        ),
        ClassFeature(
            name = "神祇领域",
            level = 1,
            description = "选择一种神祇领域，获得领域特性",
            uses = ""
        ),
        ClassFeature(
            name = "领域法术",
            level = 1,
            description = "总是准备好领域法术",
            uses = ""
        ),
        ClassFeature(
            name = "引导神力：驱散不死生物",
            level = 5,
            description = "驱散不死生物",
            uses = ""
        ),
        ClassFeature(
            name = "神圣干预",
            level = 10,
            description = "请求神祇直接干预",
            uses = "1次/7日"
        ),
        ClassFeature(
            name = "神圣干预（改进）",
            level = 20,
            description = "神圣干预成功率提高",
            uses = "1次/7日"
        ),
        ClassFeature(
            name = "破坏亡灵",
            level = 5,
            description = "驱散不死生物时直接摧毁CR低于1/2的",
            uses = ""
        ),
        ClassFeature(
            name = "神圣打击",
            level = 8,
            description = "武器攻击附加额外光耀伤害",
            uses = ""
        )
    )
    
    /**
     * Served for the key "圣武士". The uses of 圣疗 holds a formula ("5x圣武士等级/长休") rather than a
     * fixed count. Level 3 圣疗（疾病） is listed after a level-6 entry.
     */
    val paladinFeatures = listOf(
        ClassFeature(
            name = "神圣感知",
            level = 1,
            description = "感知60尺内的天界生物、邪魔或不死生物",
            uses = ""
        ),
        ClassFeature(
            name = "圣疗",
            level = 1,
            description = "使用动作恢复生命值",
            uses = "5x圣武士等级/长休"
        ),
        ClassFeature(
            name = "战斗风格",
            level = 2,
            description = "选择一种战斗风格",
            uses = ""
        ),
        ClassFeature(
            name = "施法",
            level = 2,
            description = "可以施放圣武士法术",
            uses = ""
        ),
        ClassFeature(
            name = "神佑",
            level = 6,
            description = "你和10尺内友方豁免+魅力调整值",
            uses = ""
        ),
        ClassFeature(
            name = "圣疗（疾病）",
            level = 3,
            description = "可以治愈疾病",
            uses = "5次/长休"
        ),
        ClassFeature(
            name = "圣疗（毒素）",
            level = 6,
            description = "可以中和毒素",
            uses = ""
        ),
        ClassFeature(
            name = "净化之触",
            level = 20,
            description = "可以用动作结束一个法术效果",
            uses = "1次/长休"
        ),
        ClassFeature(
            name = "神圣干预",
            level = 20,
            description = "可以进行神圣干预",
            uses = "1次/7日"
        )
    )
    
    /**
     * Served for the key "游侠". Its 9 entries are in ascending level order and none has a use
     * limit. A level-4 query returns the first 5 entries, up to 原初意识 at level 3. 战斗风格 and 额外攻击
     * share their names with entries in other tables, but each lookup is scoped to one class, so
     * the names do not collide.
     */
    val rangerFeatures = listOf(
        ClassFeature(
            name = "宿敌",
            level = 1,
            description = "选择一种宿敌类型，获得相关信息",
            uses = ""
        ),
        ClassFeature(
            name = "自然探索者",
            level = 1,
            description = "选择一种地形类型，在该地形获得优势",
            uses = ""
        ),
        ClassFeature(
            name = "战斗风格",
            level = 2,
            description = "选择一种战斗风格",
            uses = ""
        ),
        ClassFeature(
            name = "施法",
            level = 2,
            description = "可以施放游侠法术",
            uses = ""
        ),
        ClassFeature(
            name = "原初意识",
            level = 3,
            description = "感知5英里内特定类型生物的存在",
            uses = ""
        ),
        ClassFeature(
            name = "额外攻击",
            level = 5,
            description = "攻击动作可以攻击两次",
            uses = ""
        ),
        ClassFeature(
            name = "大地行者",
            level = 8,
            description = "穿越非魔法困难地形不减速",
            uses = ""
        ),
        ClassFeature(
            name = "匿踪步",
            level = 14,
            description = "可以用附赠动作隐藏",
            uses = ""
        ),
        ClassFeature(
            name = "无踪步",
            level = 20,
            description = "无法被非魔法追踪",
            uses = ""
        )
    )
    
    /**
     * Served for the key "术士". The level-20 魔力恢复 sits before the two level-6 entries. A level-6
     * query returns 7 entries with 魔力恢复 left out. A level-20 query returns all 8, with 魔力恢复 ahead
     * of 魔法根源 and 元素亲和. 魔力恢复 is the only entry here with a non-empty uses.
     */
    val sorcererFeatures = listOf(
        ClassFeature(
            name = "法术施放",
            level = 1,
            description = "你可以施放术士法术列表中的法术",
            uses = ""
        ),
        ClassFeature(
            name = "术法起源",
            level = 1,
            description = "选择一种术法起源，获得起源特性",
            uses = ""
        ),
        ClassFeature(
            name = "魔力",
            level = 2,
            description = "获得魔力用于各种超魔法效果",
            uses = ""
        ),
        ClassFeature(
            name = "灵活施法",
            level = 2,
            description = "可以用魔力转换法术",
            uses = ""
        ),
        ClassFeature(
            name = "超魔",
            level = 3,
            description = "选择超魔选项增强法术",
            uses = ""
        ),
        ClassFeature(
            name = "魔力恢复",
            level = 20,
            description = "短休时恢复4魔力",
            uses = "1次/短休"
        ),
        ClassFeature(
            name = "魔法根源",
            level = 6,
            description = "根据起源获得额外特性",
            uses = ""
        ),
        ClassFeature(
            name = "元素亲和",
            level = 6,
            description = "与元素相关的额外抗性",
            uses = ""
        )
    )
    
    /**
     * Served for the key "吟游诗人". The use count of 吟游激励 is given in terms of an ability modifier,
     * so its uses is not a number.
     */
    val bardFeatures = listOf(
        ClassFeature(
            name = "法术施放",
            level = 1,
            description = "你可以施放吟游诗人法术列表中的法术",
            uses = ""
        ),
        ClassFeature(
            name = "吟游激励",
            level = 1,
            description = "给予盟友激励骰",
            uses = "魅力调整值/长休"
        ),
        ClassFeature(
            name = "万事通",
            level = 2,
            description = "没有熟练的技能可以加上半熟练加值",
            uses = ""
        ),
        ClassFeature(
            name = "休憩曲",
            level = 2,
            description = "短休时用乐器演奏，盟友恢复额外生命值",
            uses = ""
        ),
        ClassFeature(
            name = "吟游学院",
            level = 3,
            description = "选择一种吟游学院",
            uses = ""
        ),
        ClassFeature(
            name = "额外激励",
            level = 5,
            description = "吟游激励使用次数增加",
            uses = ""
        ),
        ClassFeature(
            name = "反迷惑",
            level = 6,
            description = "你和友方对抗魅惑时获得优势",
            uses = ""
        ),
        ClassFeature(
            name = "魔法奥秘",
            level = 10,
            description = "从任何职业列表中选择一个法术",
            uses = ""
        ),
        ClassFeature(
            name = "先发制人",
            level = 20,
            description = "先攻检定加上魅力调整值",
            uses = ""
        )
    )
    
    /**
     * Served for the key "德鲁伊". The levels run 1, 2, 2, 2, 2, 18, 14, 20, 18, so the table is not
     * sorted. A level-14 query returns the first five entries followed by 千面万相 and skips the
     * level-18 野兽之魂 that precedes it. Two entries carry uses values, 荒野形态 with "2次/短休" and 自然恢复
     * with "1次/短休".
     */
    val druidFeatures = listOf(
        ClassFeature(
            name = "法术施放",
            level = 1,
            description = "你可以施放德鲁伊法术列表中的法术",
            uses = ""
        ),
        ClassFeature(
            name = "荒野形态",
            level = 2,
            description = "变成野兽形态",
            uses = "2次/短休"
        ),
        ClassFeature(
            name = "德鲁伊结社",
            level = 2,
            description = "选择一种德鲁伊结社",
            uses = ""
        ),
        ClassFeature(
            name = "自然步伐",
            level = 2,
            description = "穿越非魔法植物不减速",
            uses = ""
        ),
        ClassFeature(
            name = "自然恢复",
            level = 2,
            description = "短休时恢复一些法术位",
            uses = "1次/短休"
        ),
        ClassFeature(
            name = "野兽之魂",
            level = 18,
            description = "在荒野形态下可以使用法术位施法",
            uses = ""
        ),
        ClassFeature(
            name = "千面万相",
            level = 14,
            description = "可以施放'伪装自己'而不消耗法术位",
            uses = ""
        ),
        ClassFeature(
            name = "自然庇护",
            level = 20,
            description = "对元素伤害获得抗性",
            uses = ""
        ),
        ClassFeature(
            name = "野兽施法",
            level = 18,
            description = "在荒野形态下可以施放一些法术",
            uses = ""
        )
    )
    
    /**
     * Served for the key "武僧". uses "消耗体力" marks a resource cost rather than a per-rest
     * count. Several entries are out of level order, for example Patient Defense at level 2 near
     * the end.
     */
    val monkFeatures = listOf(
        ClassFeature(
            name = "无甲防御",
            level = 1,
            description = "不穿甲时AC=10+敏捷+感知",
            uses = ""
        ),
        ClassFeature(
            name = "武术",
            level = 1,
            description = "可以使用敏捷代替力量进行攻击和伤害",
            uses = ""
        ),
        ClassFeature(
            name = "内力",
            level = 2,
            description = "获得体力点数用于各种武艺",
            uses = ""
        ),
        ClassFeature(
            name = "无甲移动",
            level = 2,
            description = "不穿甲时移动速度增加",
            uses = ""
        ),
        ClassFeature(
            name = "宗派",
            level = 3,
            description = "选择一种武僧宗派",
            uses = ""
        ),
        ClassFeature(
            name = "额外攻击",
            level = 5,
            description = "攻击动作可以攻击两次",
            uses = ""
        ),
        ClassFeature(
            name = "震惧掌",
            level = 3,
            description = "花费1点体力震慑目标",
            uses = "消耗体力"
        ),
        ClassFeature(
            name = "Patient Defense",
            level = 2,
            description = "闪避作为附赠动作",
            uses = "消耗体力"
        ),
        ClassFeature(
            name = "步若疾风",
            level = 9,
            description = "疾走可以垂直移动",
            uses = ""
        ),
        ClassFeature(
            name = "金刚魂",
            level = 14,
            description = "花费1点体力重掷失败的豁免",
            uses = "消耗体力"
        ),
        ClassFeature(
            name = "不老身躯",
            level = 18,
            description = "获得毒素免疫，不老容颜",
            uses = ""
        ),
        ClassFeature(
            name = "天语通",
            level = 13,
            description = "任何语言都能听懂和说",
            uses = ""
        ),
        ClassFeature(
            name = "Empty Body",
            level = 18,
            description = "花费4点体力变得隐形",
            uses = "消耗体力"
        )
    )
    
    /**
     * Served for the key "邪术师". Three level-3 entries, 契约武器, 契约链 and 契约书, sit at the end after
     * level-11 and level-20 entries. A level-3 query returns 7 entries: the level-1 and level-2
     * entries, 契约恩赐, and those last three. Mystic Arcanum and Eldritch Master are English names,
     * and the name lookup matches them only by exact spelling and case.
     */
    val warlockFeatures = listOf(
        ClassFeature(
            name = "异界宗主",
            level = 1,
            description = "选择一个异界宗主，获得宗主特性",
            uses = ""
        ),
        ClassFeature(
            name = "契约魔法",
            level = 1,
            description = "获得契约法术位",
            uses = ""
        ),
        ClassFeature(
            name = "魔能祈唤",
            level = 2,
            description = "选择魔能祈唤获得额外能力",
            uses = ""
        ),
        ClassFeature(
            name = "契约恩赐",
            level = 3,
            description = "根据宗主获得额外特性",
            uses = ""
        ),
        ClassFeature(
            name = "深渊奥秘",
            level = 11,
            description = "学习更强大的法术",
            uses = ""
        ),
        ClassFeature(
            name = "Mystic Arcanum",
            level = 11,
            description = "学习6-9环法术",
            uses = ""
        ),
        ClassFeature(
            name = "Eldritch Master",
            level = 20,
            description = "花费1分钟恢复所有契约法术位",
            uses = "1次/长休"
        ),
        ClassFeature(
            name = "魔能冲击",
            level = 5,
            description = "戏法伤害增加",
            uses = ""
        ),
        ClassFeature(
            name = "契约武器",
            level = 3,
            description = "可以召唤契约武器",
            uses = ""
        ),
        ClassFeature(
            name = "契约链",
            level = 3,
            description = "获得一个魔宠",
            uses = ""
        ),
        ClassFeature(
            name = "契约书",
            level = 3,
            description = "获得一本影之书",
            uses = ""
        )
    )
    
    /**
     * Served for the key "野蛮人". Its 13 entries are in ascending level order. 无甲防御 and 不屈 also
     * appear in other tables with different descriptions, and getFeatureDescription returns the
     * text from the table of the class it was given. 狂暴 holds a fixed "2次/长休" that does not change
     * with the level passed in.
     */
    val barbarianFeatures = listOf(
        ClassFeature(
            name = "狂暴",
            level = 1,
            description = "进入狂暴状态",
            uses = "2次/长休"
        ),
        ClassFeature(
            name = "无甲防御",
            level = 1,
            description = "不穿甲时AC=10+敏捷+体质",
            uses = ""
        ),
        ClassFeature(
            name = "危险感知",
            level = 2,
            description = "敏捷豁免针对可见效应时获得优势",
            uses = ""
        ),
        ClassFeature(
            name = "道途",
            level = 3,
            description = "选择一条野蛮人道途",
            uses = ""
        ),
        ClassFeature(
            name = "额外攻击",
            level = 5,
            description = "攻击动作可以攻击两次",
            uses = ""
        ),
        ClassFeature(
            name = "快速移动",
            level = 5,
            description = "不穿重甲时移动速度+10尺",
            uses = ""
        ),
        ClassFeature(
            name = "野性本能",
            level = 7,
            description = "先攻检定获得优势",
            uses = ""
        ),
        ClassFeature(
            name = "野蛮人豁免",
            level = 7,
            description = "狂暴时力量豁免和体质豁免获得优势",
            uses = ""
        ),
        ClassFeature(
            name = "残忍",
            level = 9,
            description = "近战武器暴击骰翻倍",
            uses = ""
        ),
        ClassFeature(
            name = "不屈",
            level = 11,
            description = "生命值降到0时可以选择保留1点",
            uses = "1次/长休"
        ),
        ClassFeature(
            name = "Persistent Rage",
            level = 15,
            description = "狂暴不会因为昏迷而提前结束",
            uses = ""
        ),
        ClassFeature(
            name = "Indomitable Might",
            level = 18,
            description = "力量检定如果低于力量值，则使用力量值",
            uses = ""
        ),
        ClassFeature(
            name = "原始冠军",
            level = 20,
            description = "力量和体质+4（上限24）",
            uses = ""
        )
    )
    
    /**
     * Each query makes a fresh list through filter, so callers can hold the result without it
     * changing under them. The default of 20 equals the highest level in any table, so omitting it
     * returns the whole table. A level of 0 or below returns an empty list, and a level above 20
     * returns the full table. The result keeps the source list order, so callers that need level
     * order must sort it. For example, ("战士", 3) returns 回气 and the other three entries up to
     * 武术范型, 4 in all.
     */
    fun getFeaturesByClass(className: String, level: Int = 20): List<ClassFeature> {
        // The twelve keys are distinct exact strings, so branch order does not matter. A name in
        // another language, another script, or with extra whitespace falls to the else branch.
        // That branch yields an empty list, which the filter then passes through unchanged.
        val baseFeatures = when (className) {
            "武僧" -> monkFeatures
            "野蛮人" -> barbarianFeatures
            "术士" -> sorcererFeatures
            "游侠" -> rangerFeatures
            "吟游诗人" -> bardFeatures
            "德鲁伊" -> druidFeatures
            "牧师" -> clericFeatures
            "圣武士" -> paladinFeatures
            "邪术师" -> warlockFeatures
            "战士" -> fighterFeatures
            "法师" -> wizardFeatures
            "游荡者" -> rogueFeatures
            else -> emptyList()
        }
        
        // Only features unlocked at or below the given level
        return baseFeatures.filter { it.level <= level }
    }
    
    /**
     * The default level is used, so a feature is found whatever level the character has reached.
     * The same "未知特性" text comes back both for an unknown class and for an unknown feature name,
     * and a caller cannot tell the two cases apart.
     */
    fun getFeatureDescription(className: String, featureName: String): String {
        // This builds the full table for the class on every call through the same when and filter
        // path. That is a linear cost on a list of at most 13 entries.
        val features = getFeaturesByClass(className)
        // The match is exact equality, so querying "圣疗" does not return 圣疗（疾病）, and "Patient
        // Defense" must match in case. The names within each table are all distinct, so the first
        // match found is the only one.
        val feature = features.find { it.name == featureName }
        // The elvis fallback replaces the null from find when no entry matched, including the case
        // where the class lookup gave an empty list.
        return feature?.description ?: "未知特性"
    }
}
