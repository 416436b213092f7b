/*
 * Holds a fixed catalogue of feat records and answers lookups against it: by id, by Chinese
 * display name, and per-class recommendation lists. The catalogue is the only shared state; it is
 * built the first time any lookup reads it and never changes afterwards, so callers need no setup
 * call and no particular call order. The recommendation lists hold display names rather than ids,
 * so turning one into a Feat takes a second step through getFeatByName. Each Feat keeps its rules
 * as free-text benefits, and only a few entries also attach a ChoiceRequest describing a pick the
 * player must make.
 */
package com.galderen.ai.dnd.data

/**
 * 预设专长数据
 */
object FeatData {

    /**
     * Built on first read through Kotlin's lazy delegate, which by default synchronizes
     * initialization, so the 35 records are created once even if several threads touch the object
     * at the same moment. listOf yields a read-only List, so callers cannot add or remove entries
     * through this property. Benefit strings such as "力量 +1（最高20）" are plain text; no code here
     * parses or applies the numbers in them. The priority values on the three choice requests are
     * 19 for magic_initiate and 20 for both martial_adept and skilled, so those last two tie.
     */
    val allFeats: List<Feat> by lazy {
        // Order matters because both lookups use find, which returns the first match; a duplicated
        // id or name would hide the later entry. Prerequisite is display text only ("无" means
        // none), and nothing here checks it against a character. Only magic_initiate,
        // martial_adept and skilled carry a choiceRequest. Its stepId carries a "feat_" prefix and
        // differs from Feat.id (for example "feat_skilled" against "skilled"), so getFeatById
        // cannot resolve it.
        listOf(
            Feat(
                id = "alert",
                name = "警觉",
                nameEn = "Alert",
                description = "你时刻警惕着周围的危险。",
                benefits = listOf("先攻检定 +5", "无法被突袭", "其他生物对你进行躲藏时，不会因此获得优势"),
                prerequisites = "无"
            ),
            Feat(
                id = "athlete",
                name = "运动员",
                nameEn = "Athlete",
                description = "你掌握了运动和体能训练的技巧。",
                benefits = listOf("力量或敏捷 +1（最高20）", "从卧倒站起只需消耗5尺移动力", "进行跑步跳远或跑步跳高时，只需移动5尺而非10尺"),
                prerequisites = "无"
            ),
            Feat(
                id = "actor",
                name = "演员",
                nameEn = "Actor",
                description = "你精通模仿和表演技巧。",
                benefits = listOf("魅力 +1（最高20）", "进行扮演他人或欺骗他人时，具有优势", "可以模仿他人的声音和语调"),
                prerequisites = "无"
            ),
            Feat(
                id = "charger",
                name = "冲锋者",
                nameEn = "Charger",
                description = "你擅长利用冲锋势头进行攻击。",
                benefits = listOf("使用疾走动作向一个生物直线移动至少10尺后，你可以进行一次近战武器攻击或推撞动作作为附赠动作", "这次攻击伤害 +5 或推撞距离增加10尺"),
                prerequisites = "无"
            ),
            Feat(
                id = "dual_wielder",
                name = "双持者",
                nameEn = "Dual Wielder",
                description = "你精通双武器战斗技巧。",
                benefits = listOf("双持时AC +1", "可以使用非轻型武器进行双持", "可以在单手或双手都被占用时进行双持武器战斗"),
                prerequisites = "无"
            ),
            Feat(
                id = "dungeon_delver",
                name = "地城探险者",
                nameEn = "Dungeon Delver",
                description = "你在地城和地下环境中如鱼得水。",
                benefits = listOf("对陷阱的感知检定和豁免具有优势", "对陷阱伤害具有抗性", "以快速步伐移动时不会触发陷阱", "对隐藏门和密道的察觉检定具有优势"),
                prerequisites = "无"
            ),
            Feat(
                id = "grappler",
                name = "摔跤手",
                nameEn = "Grappler",
                description = "你精通擒抱技巧。",
                benefits = listOf("对被你擒抱的生物进行攻击检定时具有优势", "可以用动作尝试压制被你擒抱的生物（双方进行力量对抗）"),
                prerequisites = "力量 13 或更高"
            ),
            Feat(
                id = "great_weapon_master",
                name = "巨武器大师",
                nameEn = "Great Weapon Master",
                description = "你精通重型武器的使用。",
                benefits = listOf("使用重型武器攻击命中时，可以选择 -5 命中惩罚，+10 伤害", "使用重型武器造成致命一击或降至0生命值时，可以作为附赠动作进行一次额外近战攻击"),
                prerequisites = "无"
            ),
            Feat(
                id = "healer",
                name = "医治者",
                nameEn = "Healer",
                description = "你精通医疗和治疗技巧。",
                benefits = listOf("使用医疗包稳定濒死生物时，该生物恢复1生命值", "使用医疗包进行动作治疗时，目标恢复1d6+4+其生命骰数量的生命值", "每个生物每次短休或长休只能享受此效果一次"),
                prerequisites = "无"
            ),
            Feat(
                id = "heavy_armor_master",
                name = "重甲大师",
                nameEn = "Heavy Armor Master",
                description = "你精通重甲的使用。",
                benefits = listOf("力量 +1（最高20）", "穿着重甲时，钝击、穿刺、挥砍伤害 -3"),
                prerequisites = "重甲熟练"
            ),
            Feat(
                id = "inspiring_leader",
                name = "激励领袖",
                nameEn = "Inspiring Leader",
                description = "你可以通过演讲激励盟友。",
                benefits = listOf("花费10分钟进行鼓舞演讲，30尺内盟友获得临时生命值", "临时生命值 = 你的等级 + 魅力调整值（最少1）"),
                prerequisites = "魅力 13 或更高"
            ),
            Feat(
                id = "keen_mind",
                name = "敏锐心智",
                nameEn = "Keen Mind",
                description = "你拥有出色的记忆和方向感。",
                benefits = listOf("智力 +1（最高20）", "你总是知道北方在哪里", "你总是知道距离上一次长休或短休过去了多少时间", "你可以准确记住一个月内看到或听到的任何事情"),
                prerequisites = "无"
            ),
            Feat(
                id = "lightly_armored",
                name = "轻甲熟练",
                nameEn = "Lightly Armored",
                description = "你学会了使用轻甲。",
                benefits = listOf("力量或敏捷 +1（最高20）", "获得轻型护甲熟练"),
                prerequisites = "无"
            ),
            Feat(
                id = "lucky",
                name = "幸运",
                nameEn = "Lucky",
                description = "你拥有非凡的好运。",
                benefits = listOf("每长休3次，当你在攻击检定、能力检定或豁免检定时，可以重掷骰子并使用新结果", "当攻击你的生物掷出攻击检定时，你可以使用幸运点迫使其重掷"),
                prerequisites = "无"
            ),
            Feat(
                id = "mage_slayer",
                name = "法师杀手",
                nameEn = "Mage Slayer",
                description = "你精通对抗施法者的技巧。",
                benefits = listOf("5尺内生物施法时，你可以用反应进行近战武器攻击", "对5尺内生物进行的体质豁免检定具有优势（用于维持法术专注）", "对5尺内生物施放的法术进行的豁免检定具有优势"),
                prerequisites = "无"
            ),
            Feat(
                id = "magic_initiate",
                name = "魔法学徒",
                nameEn = "Magic Initiate",
                description = "你学会了一些基础魔法。",
                benefits = listOf("选择一种施法职业（吟游诗人、牧师、德鲁伊、术士、邪术师、法师）", "学习该职业的两个戏法", "学习该职业的一个1环法术，可以每日施放一次"),
                prerequisites = "无",
                choiceRequest = ChoiceRequest(
                    stepId = "feat_magic_initiate_cantrip",
                    label = "选择戏法",
                    description = "魔法入门让你习得2个来自自选施法职业的戏法",
                    count = 2,
                    poolType = PoolType.CANTRIP,
                    priority = 19
                )
            ),
            Feat(
                id = "martial_adept",
                name = "战技专家",
                nameEn = "Martial Adept",
                description = "你学习了一些战斗技巧。",
                benefits = listOf("如果已有战斗能力，体力上限额外+2", "如果没有，体力上限+2（短休或长休恢复）", "学习两个你选择的战技"),
                prerequisites = "无",
                choiceRequest = ChoiceRequest(
                    stepId = "feat_martial_adept",
                    label = "选择战技",
                    description = "战技专家让你习得2个额外的战技招式",
                    count = 2,
                    poolType = PoolType.MANEUVER,
                    priority = 20
                )
            ),
            Feat(
                id = "medium_armor_master",
                name = "中甲大师",
                nameEn = "Medium Armor Master",
                description = "你精通中甲的使用。",
                benefits = listOf("穿着中甲时，敏捷加值可以提供至多+3AC（而非+2）", "穿着中甲时，不会因此产生隐匿检定劣势"),
                prerequisites = "中甲熟练"
            ),
            Feat(
                id = "mobile",
                name = "机动性",
                nameEn = "Mobile",
                description = "你异常迅捷且难以被束缚。",
                benefits = listOf("速度 +10 尺", "当你进行疾走动作时，困难地形不会降低你的速度", "当你对生物进行近战攻击后，该生物本回合无法对你进行借机攻击"),
                prerequisites = "无"
            ),
            Feat(
                id = "moderately_armored",
                name = "中甲熟练",
                nameEn = "Moderately Armored",
                description = "你学会了使用中甲和盾牌。",
                benefits = listOf("力量或敏捷 +1（最高20）", "获得中型护甲和盾牌熟练"),
                prerequisites = "轻甲熟练"
            ),
            Feat(
                id = "mounted_combatant",
                name = "骑乘战斗者",
                nameEn = "Mounted Combatant",
                description = "你精通骑乘战斗。",
                benefits = listOf("对体型比你坐骑小的生物进行的近战攻击检定具有优势", "你可以迫使攻击你坐骑的生物转而攻击你", "当坐骑进行敏捷豁免来减半伤害时，失败只受一半伤害，成功则不受伤害"),
                prerequisites = "无"
            ),
            Feat(
                id = "observant",
                name = "观察者",
                nameEn = "Observant",
                description = "你善于观察细节。",
                benefits = listOf("智力或感知 +1（最高20）", "如果可以看到目标的嘴，你可以读懂其唇语", "被动察觉和被动调查获得 +5 加值"),
                prerequisites = "无"
            ),
            Feat(
                id = "polearm_master",
                name = "长柄武器大师",
                nameEn = "Polearm Master",
                description = "你精通长柄武器。",
                benefits = listOf("当你使用长柄武器进行攻击动作时，可以用附赠动作使用武器的柄端进行额外攻击（1d4钝击伤害）", "当生物进入你长柄武器的触及范围时，你可以用反应进行借机攻击"),
                prerequisites = "无"
            ),
            Feat(
                id = "resilient",
                name = "坚韧",
                nameEn = "Resilient",
                description = "你通过训练增强了某项能力。",
                benefits = listOf("选择一种属性，该属性 +1（最高20）", "获得该属性豁免的熟练"),
                prerequisites = "无"
            ),
            Feat(
                id = "ritual_caster",
                name = "仪式施法者",
                nameEn = "Ritual Caster",
                description = "你学会了施放仪式法术。",
                benefits = listOf("选择一种施法职业（吟游诗人、牧师、德鲁伊、术士、邪术师、法师）", "获得该职业法术列表中两个1环仪式的法术书", "随着等级提升可以添加更多仪式法术"),
                prerequisites = "智力或感知 13 或更高"
            ),
            Feat(
                id = "savage_attacker",
                name = "野蛮攻击者",
                nameEn = "Savage Attacker",
                description = "你善于造成毁灭性伤害。",
                benefits = listOf("每回合一次，当你用近战武器攻击命中时，可以重掷伤害骰并使用新结果"),
                prerequisites = "无"
            ),
            Feat(
                id = "sentinel",
                name = "哨兵",
                nameEn = "Sentinel",
                description = "你是近战防御的大师。",
                benefits = listOf("借机攻击命中时，该生物本回合速度降为0", "即使生物使用撤离动作，你仍然可以对其进行借机攻击", "当5尺内生物攻击除你以外的目标时，你可以用反应进行近战武器攻击"),
                prerequisites = "无"
            ),
            Feat(
                id = "sharpshooter",
                name = "神射手",
                nameEn = "Sharpshooter",
                description = "你精通远程武器。",
                benefits = listOf("远程武器攻击不受半遮蔽和四分之三遮蔽影响", "使用远程武器攻击命中时，可以选择 -5 命中惩罚，+10 伤害", "使用远程武器时，不会因此产生5尺内的劣势"),
                prerequisites = "无"
            ),
            Feat(
                id = "shield_master",
                name = "盾牌大师",
                nameEn = "Shield Master",
                description = "你精通盾牌的使用。",
                benefits = listOf("如果进行攻击动作，可以用附赠动作用盾牌推撞目标（力量对抗，失败则倒地或推开5尺）", "如果持有盾牌，敏捷豁免时可以 +2", "如果持有盾牌，针对你且只针对你的法术进行敏捷豁免时，成功则不受伤害"),
                prerequisites = "无"
            ),
            Feat(
                id = "skilled",
                name = "熟练",
                nameEn = "Skilled",
                description = "你获得了额外的技能训练。",
                benefits = listOf("获得三个自选技能的熟练", "或获得三个自选工具的熟练", "或混合选择"),
                prerequisites = "无",
                choiceRequest = ChoiceRequest(
                    stepId = "feat_skilled",
                    label = "选择额外熟练项",
                    description = "选择3个额外的技能或工具熟练",
                    count = 3,
                    poolType = PoolType.SKILL,
                    priority = 20
                )
            ),
            Feat(
                id = "skulker",
                name = "潜行者",
                nameEn = "Skulker",
                description = "你善于隐匿和潜行。",
                benefits = listOf("在微光光照下可以隐匿（即使被观察也可以尝试）", "对隐藏目标的远程武器攻击未命中时，不会暴露位置", "微光不会对你造成感知检定劣势"),
                prerequisites = "敏捷 13 或更高"
            ),
            Feat(
                id = "spell_sniper",
                name = "法术狙击手",
                nameEn = "Spell Sniper",
                description = "你的法术精准而致命。",
                benefits = listOf("需要攻击检定的法术射程加倍", "这些法术无视半遮蔽和四分之三遮蔽", "学习一个需要进行攻击检定的戏法"),
                prerequisites = "能够施放至少一个法术"
            ),
            Feat(
                id = "tough",
                name = "健壮",
                nameEn = "Tough",
                description = "你异常坚韧。",
                benefits = listOf("生命值最大值每级 +2"),
                prerequisites = "无"
            ),
            Feat(
                id = "war_caster",
                name = "战斗施法者",
                nameEn = "War Caster",
                description = "你精通在战斗中施法。",
                benefits = listOf("在维持法术专注的体质豁免上具有优势", "即使双手各持武器或持盾时，也可以施放具有肢体成分的法术", "当敌对生物的移触发你的借机攻击时，你可以用反应施放一个戏法（而非进行借机攻击）"),
                prerequisites = "能够施放至少一个法术"
            ),
            Feat(
                id = "weapon_master",
                name = "武器大师",
                nameEn = "Weapon Master",
                description = "你精通多种武器。",
                benefits = listOf("力量或敏捷 +1（最高20）", "获得四种自选简易或军用武器的熟练"),
                prerequisites = "无"
            )
        )
    }

    /**
     * Scans allFeats from the start, comparing ids with case-sensitive equality, and returns the
     * first match or null. For example, "alert" returns the Alert record, while "Alert" or an
     * empty string returns null. Calling this is enough to trigger construction of the catalogue
     * on first use. Each call is a linear search over the list, with no index or cache.
     */
    fun getFeatById(id: String): Feat? = allFeats.find { it.id == id }

    /**
     * Matches only the Chinese name field, never nameEn, with exact case-sensitive equality, and
     * returns the first hit or null. For example, "警觉" returns the alert record, while "Alert"
     * returns null even though that is its nameEn. This is the lookup that turns the strings from
     * getRecommendedFeats back into Feat objects. A string that differs from a stored name in any
     * character, such as added annotation text, finds nothing.
     */
    fun getFeatByName(name: String): Feat? = allFeats.find { it.name == name }

    /**
     * 获取职业推荐专长
     */
    fun getRecommendedFeats(classId: String): List<String> {
        // The class id is lowercased with Kotlin's locale-independent lowercase(), so "Cleric",
        // "CLERIC" and "cleric" all pick the same branch. Any id that matches no branch, including
        // an empty string, falls through to the else list. Each branch returns a fresh read-only
        // list of display names, and a list can hold names that getFeatByName does not find. Most
        // branches hold five names, but fighter holds seven. For example, "Wizard" becomes
        // "wizard" and returns the five-name list that begins with "战斗施法者".
        return when (classId.lowercase()) {
            "cleric" -> listOf("战斗施法者", "坚韧", "幸运", "重甲大师", "医治者")
            "ranger" -> listOf("神射手", "双持者", "警觉", "幸运", "潜行者")
            "fighter" -> listOf("健壮", "双持者", "巨武器大师", "长柄武器大师", "警觉", "哨兵", "坚韧")
            "paladin" -> listOf("哨兵", "重甲大师", "战斗施法者", "激励领袖", "健壮")
            "wizard" -> listOf("战斗施法者", "法术狙击手", "幸运", "魔法学徒", "仪式施法者")
            "bard" -> listOf("演员", "幸运", "激励领袖", "熟练", "魔法学徒")
            "monk" -> listOf("机动性", "哨兵", "警觉", "幸运", "观察者")
            "druid" -> listOf("战斗施法者", "幸运", "警觉", "坚韧", "魔法学徒")
            "rogue" -> listOf("潜行者", "幸运", "观察者", "哨兵", "演员")
            "warlock" -> listOf("战斗施法者", "法术狙击手", "幸运", "魔法学徒", "哨兵")
            "barbarian" -> listOf("健壮", "巨武器大师", "警觉", "哨兵", "坚韧")
            "sorcerer" -> listOf("战斗施法者", "法术狙击手", "幸运", "魔法学徒", "坚韧（体质）")
            else -> listOf("幸运", "警觉", "坚韧", "健壮", "熟练")
        }
    }
}
