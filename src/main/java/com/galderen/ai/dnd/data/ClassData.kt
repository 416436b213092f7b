/*
 * Holds the character-creation data for twelve playable classes in one singleton object. The
 * object is built from one immutable value per class: hit die, proficiencies, skill picks,
 * features, optional spellcasting tables, subclasses and the level-1 choice requests a builder
 * must fill. The class values are gathered into a lazily built list, and every lookup function
 * scans that list in order. Only getRecommendedRaces reads no class value. It maps a class id
 * string straight to a fixed list of race display names. No member changes state after
 * initialization, so lookups can be called in any order and give the same answers every time.
 */
package com.galderen.ai.dnd.data

/**
 * Static catalogue of the twelve playable classes, read through getById and getAllIds. In every
 * Spellcasting block, cantripsKnown, spellsKnown and each spellSlots list have 20 entries, where
 * index i is class level i + 1. spellSlots is keyed by slot level 1 to 9. For example, a level 5
 * bard reads index 4 and gets 3 cantrips, 8 known spells, and 4/3/2 slots of levels 1/2/3. An
 * empty list or map means this object gives no table for that class, not that the count is zero at
 * every level. A level outside 1 to 20, or a lookup into an empty list, throws
 * IndexOutOfBoundsException from List.get, so callers must check size before indexing. Skill,
 * armour, weapon and equipment entries are display strings matched by text. The spell
 * ChoiceRequests filter by the Chinese class name, not by id.
 */
object ClassData {

    // ============ 职业定义 ============

    val allClasses: List<CharacterClass> by lazy {
        // The list order is the order getAllIds returns and the order find walks, so reordering it
        // changes what callers see as the first or default class. There are exactly twelve
        // entries, which is what makes isInitialized true. The lazy wrapper matters because this
        // property is declared above the class values it lists. Kotlin runs object initializers in
        // textual order, so an eager listOf here would read barbarian through wizard before they
        // were assigned and store nulls. Deferring it to the first read ensures every class value
        // already exists.
        listOf(
            barbarian, bard, cleric, druid, fighter, monk, paladin, ranger, rogue, sorcerer, warlock, wizard
        )
    }

    // ============ 野蛮人 ============
    val barbarian = CharacterClass(
        id = "barbarian",
        name = "野蛮人",
        nameEn = "Barbarian",
        description = "野蛮人是狂暴的战士，他们进入战斗的狂怒状态，获得惊人的力量和韧性。他们来自文明边缘的部落，是本能和直觉的大师。",
        hitDie = 12, // d12
        primaryAbilities = listOf("strength", "constitution"),
        savingThrows = listOf("strength", "constitution"),
        armorProficiencies = listOf("轻型护甲", "中型护甲", "盾牌"),
        weaponProficiencies = listOf("简易武器", "军用武器"),
        toolProficiencies = emptyList(),
        skillChoices = listOf("驯兽", "运动", "威吓", "自然", "察觉", "生存"),
        skillCount = 2,
        startingEquipment = listOf("一把巨斧或任意军用近战武器", "两把手斧或任意简易武器", "一个探险家套组和一个皮袋", "四支标枪"),
        startingWealth = "2d4×10 gp", // formula，非固定金额
        classFeatures = listOf(
            ClassFeature("狂暴", 1, "进入狂暴状态，持续1分钟。狂暴时：力量检定和豁免优势，近战伤害+2，获得钝击、穿刺、挥砍抗性，但不能施法或穿重甲。长休恢复使用次数。", "2次（6级3次，12级4次，17级5次，20级无限）"),
            ClassFeature("无甲防御", 1, "未着甲且未持盾时，AC = 10 + 敏捷调整值 + 体质调整值。", "常驻"),
            ClassFeature("危险感知", 2, "对可见的效应、法术或陷阱进行的敏捷豁免具有优势。", "常驻"),
            ClassFeature("额外攻击", 5, "每回合一次攻击动作可攻击两次。", "常驻"),
            ClassFeature("快速移动", 5, "速度+10尺（未着重甲时）。", "常驻"),
            ClassFeature("野性本能", 7, "先攻检定优势，无法被突袭（除非失能）。", "常驻"),
            ClassFeature("野蛮人道路", 3, "选择一条道路：狂战士道（额外攻击）或图腾武士道（图腾兽特性）。", "常驻")
        ),
        spellcasting = null,
        subclasses = listOf(
            Subclass("berserker", "狂战士道", "进入狂怒的深渊，获得额外攻击和免疫魅惑/恐慌。", listOf(
                ClassFeature("狂热", 3, "狂暴时可进行附赠动作近战武器攻击，但获得一级疲劳。", "狂暴时使用"),
                ClassFeature("心智怒狂", 6, "狂暴时免疫魅惑和恐慌。", "常驻"),
                ClassFeature("威吓存在", 10, "附赠动作威吓周围敌人。", "常驻"),
                ClassFeature("反击", 14, "被攻击命中时可用反应进行近战武器攻击。", "反应")
            )),
            Subclass("totem_warrior", "图腾武士道", "与图腾兽建立精神联系，获得野兽的力量。", listOf(
                ClassFeature("图腾兽", 3, "选择图腾兽（熊：狂暴时除心灵外全抗性；鹰：借机攻击劣势；狼：友军5尺内攻击敌人时其首次攻击优势）。", "常驻"),
                ClassFeature("兽之步伐", 6, "获得图腾兽的额外特性（如攀爬速度、跳跃不引发借机攻击等）。", "常驻"),
                ClassFeature("精魂行者", 10, "施放野兽感知和沟通术（仪式）。", "常驻"),
                ClassFeature("图腾之力", 14, "获得图腾兽的强大能力。", "常驻")
            ))
        )
    )

    // ============ 吟游诗人 ============
    val bard = CharacterClass(
        id = "bard",
        name = "吟游诗人",
        nameEn = "Bard",
        description = "吟游诗人是使用音乐和魔法激励盟友、迷惑敌人的艺术家。他们是万事通，掌握各种技能，能够适应任何情况。",
        hitDie = 8, // d8
        primaryAbilities = listOf("charisma"),
        savingThrows = listOf("dexterity", "charisma"),
        armorProficiencies = listOf("轻型护甲"),
        weaponProficiencies = listOf("简易武器", "手弩", "长剑", "刺剑", "短剑"),
        toolProficiencies = listOf("自选三种乐器"),
        skillChoices = listOf("任意技能"),
        skillCount = 3,
        startingEquipment = listOf("一把刺剑、长剑或简易武器", "一个外交官背包或艺人背包", "一把鲁特琴或其他自选乐器", "皮甲和一把匕首"),
        startingWealth = "5d4×10 gp",
        classFeatures = listOf(
            ClassFeature("吟游激励", 1, "60尺内可见生物进行属性检定、攻击检定或豁免时，可消耗激励骰增加结果。激励骰：1级d6、5级d8、10级d10、15级d12。长休恢复。", "魅力调整值次数（最少1）/长休"),
            ClassFeature("万事通", 2, "未熟练的技能也可获得半数熟练加值（向下取整）。", "常驻"),
            ClassFeature("休憩曲", 2, "短休或长休时用乐器演奏，令至多6位友方恢复额外1d6生命值。", "1次/短休或长休"),
            ClassFeature("专精", 3, "选择3项已熟练技能，熟练加值翻倍。10级时再选3项。", "常驻"),
            ClassFeature("法术反制", 5, "受法术影响时可用反应掷d6增加豁免。", "反应"),
            ClassFeature("强化激励", 6, "受激励生物可掷激励骰并加到伤害上。", "常驻")
        ),
        spellcasting = Spellcasting(
            ability = "charisma",
            spellSaveDc = "8 + 熟练加值 + 魅力调整值",
            spellAttackBonus = "熟练加值 + 魅力调整值",
            focus = "乐器",
            cantripsKnown = listOf(2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4),
            spellsKnown = listOf(4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 15, 16, 18, 19, 19, 20, 22, 22, 22),
            spellSlots = mapOf(
                1 to listOf(2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4),
                2 to listOf(0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3),
                3 to listOf(0, 0, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3),
                4 to listOf(0, 0, 0, 0, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3),
                5 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3),
                6 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2),
                7 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2),
                8 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2),
                9 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2)
            )
        ),
        subclasses = listOf(
            Subclass("lore", "知识学院", "追求知识和奥秘，能够削弱敌人的能力。", listOf(
                ClassFeature("额外专精", 3, "选择3项额外技能熟练，熟练加值翻倍。", "常驻"),
                ClassFeature("尖刻言辞", 3, "消耗激励使敌人豁免减激励骰结果。", "反应"),
                ClassFeature("额外魔法秘密", 6, "从任意职业法术列表中选择2个法术。", "常驻"),
                ClassFeature("尖刻言辞强化", 14, "敌人受到伤害并减下次攻击检定。", "反应")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("bard_cantrips", "选择吟游诗人戏法", "吟游诗人在1级时掌握2个戏法", 2, fromPool = listOf("吟游诗人"), poolType = PoolType.CANTRIP, priority = 10),
            ChoiceRequest("bard_spells", "选择吟游诗人法术", "吟游诗人在1级时掌握4个1环法术", 4, fromPool = listOf("吟游诗人"), poolType = PoolType.SPELL_LEVEL_1, priority = 11)
        )
    )

    // ============ 牧师 ============
    val cleric = CharacterClass(
        id = "cleric",
        name = "牧师",
        nameEn = "Cleric",
        description = "牧师是神祇的仆人，他们引导神圣魔法治疗盟友、伤害敌人。他们是信仰和神圣的守护者。",
        hitDie = 8, // d8
        primaryAbilities = listOf("wisdom"),
        savingThrows = listOf("wisdom", "charisma"),
        armorProficiencies = listOf("轻型护甲", "中型护甲", "盾牌"),
        weaponProficiencies = listOf("简易武器"),
        toolProficiencies = emptyList(),
        skillChoices = listOf("历史", "洞悉", "医药", "游说", "宗教"),
        skillCount = 2,
        startingEquipment = listOf("一把战锤或钉头锤", "一件鳞甲、皮甲或链甲", "一把轻弩和20支弩箭或简易武器", "一个祭司背包或探险家背包", "一个盾牌和一个圣徽"),
        startingWealth = "5d4×10 gp",
        classFeatures = listOf(
            ClassFeature("施法", 1, "感知施法，可以准备牧师法术列表中的法术。", "常驻"),
            ClassFeature("神授领域", 1, "选择神授领域，获得领域法术和特性。", "常驻"),
            ClassFeature("引导神力", 2, "短休或长休恢复，用于释放领域特性。", "1次（6级2次，18级3次）/短休或长休"),
            ClassFeature("摧毁不死生物", 5, "引导神力伤害不死生物时，低CR的不死生物直接被摧毁。", "常驻"),
            ClassFeature("神圣干预", 10, "请求神祇干预，成功后7天内无法再次使用。", "1次/7天"),
            ClassFeature("高等神圣干预", 20, "神圣干预自动成功。", "常驻")
        ),
        spellcasting = Spellcasting(
            ability = "wisdom",
            spellSaveDc = "8 + 熟练加值 + 感知调整值",
            spellAttackBonus = "熟练加值 + 感知调整值",
            focus = "圣徽",
            cantripsKnown = listOf(3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5),
            spellsKnown = emptyList(), // 牧师准备法术，无固定已知列表
            spellSlots = mapOf(
                1 to listOf(2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4),
                2 to listOf(0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3),
                3 to listOf(0, 0, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3),
                4 to listOf(0, 0, 0, 0, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3),
                5 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3),
                6 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2),
                7 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2),
                8 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2),
                9 to listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2)
            )
        ),
        subclasses = listOf(
            Subclass("life", "生命领域", "专注于治疗和守护，是最常见的牧师领域。", listOf(
                ClassFeature("领域法术", 1, "始终准备的领域法术：1级祝福、治愈真言；3级次级复原、灵体武器；5级信标希望、复活术；7级防死结界、信仰守卫；9级群体治愈真言、死者复活。", "常驻"),
                ClassFeature("生命门徒", 1, "治疗法术额外恢复1+法术环阶点生命值。获得重甲熟练。", "常驻"),
                ClassFeature("引导神力：保存生命", 2, "30尺内生物恢复5×牧师等级生命值。", "引导神力"),
                ClassFeature("祝福医者", 6, "施放治疗法术时，自己也恢复3+法术环阶点生命值。", "常驻"),
                ClassFeature("神圣打击", 8, "武器攻击额外1d8光耀伤害（14级2d8）。", "常驻"),
                ClassFeature("至高治疗", 17, "治疗法术取最大治疗效果。", "常驻")
            )),
            Subclass("knowledge", "知识领域", "追求知识和真理，通晓古今奥秘。", listOf(
                ClassFeature("领域法术", 1, "始终准备的领域法术：1级命令术、鉴定术；3级卜筮术、暗示术；5级回避侦测、死者交谈；7级秘法眼、困惑术；9级通晓传说、探知攻击。", "常驻"),
                ClassFeature("知识赐福", 1, "获得两种语言，并选择两项知识技能获得双倍熟练加值。", "常驻"),
                ClassFeature("引导神力：异界知识", 2, "获得一项技能或工具的熟练，持续10分钟。", "引导神力"),
                ClassFeature("引导神力：阅读思想", 6, "施放暗示术并同时阅读目标表浅想法。", "引导神力"),
                ClassFeature("潜能术", 8, "给武器的神圣打击额外1d8心灵伤害。", "常驻"),
                ClassFeature("过往景象", 17, "冥想物品或区域，看到过去1分钟至7天前的影像。", "1次/短休或长休")
            )),
            Subclass("light", "光明领域", "崇拜光明与火焰，驱散黑暗与阴影。", listOf(
                ClassFeature("领域法术", 1, "始终准备的领域法术：1级燃烧之手、妖火术；3级炽焰法球、灼热射线；5级昼明术、火球术；7级信仰守卫、火墙术；9级焰击术、探知攻击。", "常驻"),
                ClassFeature("守护闪光", 1, "30尺内攻击者被光闪烁干扰，攻击检定处于劣势。使用感知调整值次/长休。", "感知调整值次/长休"),
                ClassFeature("引导神力：破晓之光", 2, "30尺内魔法黑暗被驱散，敌对生物2d10+牧师等级光耀伤害（豁免减半）。", "引导神力"),
                ClassFeature("强化闪光", 6, "守护闪光也可以用于30尺内友方目标，使其攻击优势。", "常驻"),
                ClassFeature("潜能术", 8, "武器攻击额外1d8光耀伤害。", "常驻"),
                ClassFeature("光耀之冕", 17, "60尺明亮光照，1分钟。敌对生物豁免失败2d10+牧师等级光耀伤害。", "1次/短休或长休")
            )),
            Subclass("nature", "自然领域", "崇拜自然之神，守护荒野和生灵。", listOf(
                ClassFeature("领域法术", 1, "始终准备的领域法术：1级动物交谈、纠缠术；3级树肤术、荆棘丛生；5级植物交谈、风墙术；7级支配野兽、擒抱藤；9级疫病虫群、树跃术。", "常驻"),
                ClassFeature("自然侍僧", 1, "获得一个德鲁伊戏法。获得重甲熟练。", "常驻"),
                ClassFeature("引导神力：魅惑动植物", 2, "30尺内植物和野兽魅惑1分钟（感知豁免）。", "引导神力"),
                ClassFeature("自然之抚", 6, "30尺内队友对特定伤害获得抗性1轮。", "反应"),
                ClassFeature("神圣打击", 8, "武器攻击额外1d8寒冷、火焰或闪电伤害。", "常驻"),
                ClassFeature("自然大师", 17, "可以控制动物和植物30尺内听从你的指令。", "常驻")
            )),
            Subclass("tempest", "风暴领域", "崇拜风暴之神，驾驭雷电与狂风。", listOf(
                ClassFeature("领域法术", 1, "始终准备的领域法术：1级云雾术、雷鸣波；3级造风术、粉碎音波；5级召唤闪电、雪风暴；7级操控水位、冰风暴；9级毁灭波、疫病虫群。", "常驻"),
                ClassFeature("风暴狂怒", 1, "被攻击命中时可用反应让攻击者受2d8闪电或雷鸣伤害（敏捷豁免减半）。感知调整值次/长休。获得重甲熟练。", "感知调整值次/长休"),
                ClassFeature("引导神力：毁灭狂怒", 2, "造成闪电或雷鸣伤害时，取最大伤害值。", "引导神力"),
                ClassFeature("雷霆一击", 6, "对大型或更小目标造成闪电伤害时，可推开10尺。", "常驻"),
                ClassFeature("神圣打击", 8, "武器攻击额外1d8雷鸣伤害。", "常驻"),
                ClassFeature("风暴之子", 17, "获得飞行速度（等于移动速度），可携带友方，持续1分钟。", "1次/短休或长休")
            )),
            Subclass("trickery", "诡术领域", "崇拜诡计与欺骗之神，善用幻术和伪装。", listOf(
                ClassFeature("领域法术", 1, "始终准备的领域法术：1级魅惑人类、易容术；3级朦胧术、镜影术；5级闪现术、解除魔法；7级任意门、变形术；9级支配人类、篡改记忆。", "常驻"),
                ClassFeature("诡术祝福", 1, "触碰生物，使其获得隐匿优势，持续1小时。", "常驻"),
                ClassFeature("引导神力：召唤分身", 2, "创造完美幻象分身，持续1分钟。可从分身位置施法。", "引导神力"),
                ClassFeature("分身施法", 6, "分身存在时，32级即可从分身位置施法并获得隐身。", "常驻"),
                ClassFeature("神圣打击", 8, "武器攻击额外1d8毒素伤害。", "常驻"),
                ClassFeature("强化分身", 17, "可以同时创造四个分身，从其中任意一个施法。", "常驻")
            )),
            Subclass("war", "战争领域", "崇拜战争与战斗之神，是神圣的战争领袖。", listOf(
                ClassFeature("领域法术", 1, "始终准备的领域法术：1级神恩、信仰护盾；3级魔法武器、灵体武器；5级十字军斗篷、活力灵光；7级防死结界、行动自如；9级焰击术、定身怪物术。", "常驻"),
                ClassFeature("战争祭司", 1, "攻击动作后可附赠动作进行额外武器攻击。感知调整值次/长休。获得重甲熟练。", "感知调整值次/长休"),
                ClassFeature("引导神力：必胜一击", 2, "攻击命中后引导神力掷出+10加值。", "引导神力"),
                ClassFeature("战神赐福", 6, "给予30尺内生物攻击检定优势，持续1轮。", "感知调整值次/长休"),
                ClassFeature("神圣打击", 8, "武器攻击额外1d8伤害。（力场伤害）", "常驻"),
                ClassFeature("化身战神", 17, "对穿刺、钝击、挥砍伤害抗性，近战攻击优势，持续1分钟。", "1次/短休或长休")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("cleric_cantrips", "选择牧师戏法", "牧师在1级时掌握3个戏法", 3, fromPool = listOf("牧师"), poolType = PoolType.CANTRIP, priority = 10),
            ChoiceRequest("cleric_spells", "选择牧师法术", "牧师在1级时可以准备「感知调整值+1」个1环法术", 4, fromPool = listOf("牧师"), poolType = PoolType.SPELL_LEVEL_1, priority = 11)
        )
    )

    // ============ 德鲁伊 ============
    val druid = CharacterClass(
        id = "druid",
        name = "德鲁伊",
        nameEn = "Druid",
        description = "德鲁伊是自然力量的守护者，可以变形为野兽并施展自然魔法。",
        hitDie = 8, // d8
        primaryAbilities = listOf("wisdom"),
        savingThrows = listOf("intelligence", "wisdom"),
        armorProficiencies = listOf("轻型护甲", "中型护甲", "盾牌"),
        weaponProficiencies = listOf("匕首", "短棒", "飞镖", "标枪", "硬头锤", "长棍", "弯刀", "镰刀"),
        toolProficiencies = listOf("草药工具"),
        skillChoices = listOf("奥秘", "驯兽", "洞悉", "医药", "自然", "察觉", "宗教", "生存"),
        skillCount = 2,
        startingEquipment = listOf("一个木盾或一把简易武器", "一把弯刀或任意简易近战武器", "皮甲", "一个探险家套组和一个德鲁伊法器"),
        startingWealth = "2d4×10 gp",
        classFeatures = listOf(
            ClassFeature("德鲁伊语", 1, "知晓德鲁伊语，一种秘密语言。", "常驻"),
            ClassFeature("施法", 1, "感知施法。", "常驻"),
            ClassFeature("荒野形态", 2, "变形为野兽，短休或长休恢复。", "2次（短休或长休恢复）")
        ),
        spellcasting = Spellcasting(
            ability = "wisdom",
            spellSaveDc = "8 + 熟练加值 + 感知调整值",
            spellAttackBonus = "熟练加值 + 感知调整值",
            focus = "德鲁伊法器",
            cantripsKnown = listOf(2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4),
            spellsKnown = emptyList(), // 德鲁伊准备法术
            spellSlots = emptyMap()
        ),
        subclasses = listOf(
            Subclass("land", "大地结社", "通过与自然土地的联结，获得额外的法术位和恢复能力。", listOf(
                ClassFeature("自然步伐", 2, "选择一种土地类型（极地、海岸、沙漠、森林、草地、山地、沼泽、幽暗地域），获得对应法术。", "常驻"),
                ClassFeature("自然恢复", 2, "短休时恢复至多5×德鲁伊等级的法术位。", "短休"),
                ClassFeature("大地行者", 6, "在选定土地类型的地形中移动困难地形不减速，且免疫该地形的非魔法伤害。", "常驻"),
                ClassFeature("自然庇护", 10, "免疫毒素和疾病，且不会衰老。", "常驻"),
                ClassFeature("自然之力", 14, "在选定土地类型的地形中，可以变为无形并穿越植物和泥土。", "常驻")
            )),
            Subclass("moon", "月亮结社", "掌握变形为更强野兽的能力，成为自然力量的化身。", listOf(
                ClassFeature("战斗形态", 2, "可以变形为挑战等级1的野兽（而非通常的1/4），且可以在狂暴时施法。", "狂暴时"),
                ClassFeature("元素形态", 6, "可以变形为元素生物（气、土、火、水）。", "短休或长休"),
                ClassFeature("元素精通", 10, "在元素形态下，可以施展元素法术且获得元素抗性。", "常驻"),
                ClassFeature("千面万相", 14, "可以施展'变身术'而不消耗法术位，且可以变形为任何生物。", "长休")
            )),
            Subclass("spores", "孢子结社", "与真菌和衰败的循环联结，获得独特的生死之力。", listOf(
                ClassFeature("光环孢子", 2, "10尺光环内的生物若死亡，你可以用反应使其复活为僵尸。", "反应"),
                ClassFeature("共生体", 2, "你可以与孢子建立共生关系，获得临时生命值和毒素伤害。", "长休"),
                ClassFeature("真菌感染", 6, "你的近战攻击可以传播孢子，造成额外毒素伤害。", "常驻"),
                ClassFeature("孢子云", 10, "可以释放孢子云，使范围内的生物中毒或困惑。", "短休或长休"),
                ClassFeature("真菌躯体", 14, "你对毒素和疾病免疫，且在0生命值时自动稳定。", "常驻")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("druid_cantrips", "选择德鲁伊戏法", "德鲁伊在1级时掌握2个戏法", 2, fromPool = listOf("德鲁伊"), poolType = PoolType.CANTRIP, priority = 10),
            ChoiceRequest("druid_spells", "选择德鲁伊法术", "德鲁伊在1级时可以准备「感知调整值+1」个1环法术", 4, fromPool = listOf("德鲁伊"), poolType = PoolType.SPELL_LEVEL_1, priority = 11)
        )
    )

    // ============ 战士 ============
    val fighter = CharacterClass(
        id = "fighter",
        name = "战士",
        nameEn = "Fighter",
        description = "战士是掌握各种武器和战斗技巧的大师，是任何冒险队伍的基石。",
        hitDie = 10, // d10
        primaryAbilities = listOf("strength", "dexterity"),
        savingThrows = listOf("strength", "constitution"),
        armorProficiencies = listOf("所有护甲", "盾牌"),
        weaponProficiencies = listOf("简易武器", "军用武器"),
        toolProficiencies = emptyList(),
        skillChoices = listOf("杂技", "驯兽", "运动", "历史", "洞悉", "威吓", "察觉", "生存"),
        skillCount = 2,
        startingEquipment = listOf("链甲或皮甲加一把长弓和二十支箭", "一把军用武器和一个盾牌或两把军用武器", "一把轻弩和二十支箭或两把手斧", "一个地城探险者套组"),
        startingWealth = "5d4×10 gp",
        classFeatures = listOf(
            ClassFeature("战斗风格", 1, "选择一种战斗风格。", "常驻"),
            ClassFeature("回气", 1, "短休时恢复1d10+战士等级生命值。", "1次/短休"),
            ClassFeature("动作如潮", 2, "在自己的回合内进行一个额外动作。", "1次（17级2次）/短休或长休"),
            ClassFeature("额外攻击", 5, "每回合一次攻击动作可攻击两次（11级3次，20级4次）。", "常驻")
        ),
        spellcasting = null,
        subclasses = listOf(
            Subclass("champion", "勇士", "专注于纯粹的战斗技巧，获得致命的暴击能力和卓越的体魄。", listOf(
                ClassFeature("强袭", 3, "武器攻击掷出19或20时即可造成致命一击。", "常驻"),
                ClassFeature("健步如飞", 7, "游泳和攀爬不会消耗额外移动力，可以进行跳远和跳高而不需要助跑。", "常驻"),
                ClassFeature("额外战斗风格", 10, "获得第二个战斗风格选项。", "常驻"),
                ClassFeature("超自然反射", 15, "获得先攻检定优势。", "常驻"),
                ClassFeature("求生者", 18, "每回合开始时若生命值低于最大值一半，则恢复5+体质调整值的生命值。", "回合开始")
            )),
            Subclass("battle_master", "战斗大师", "精通各种战斗技巧，通过消耗体力施展独特的战技。", listOf(
                ClassFeature("战技", 3, "学习3种战技，消耗体力增强攻击或防御。", "4次/短休或长休"),
                ClassFeature("熟知敌手", 3, "可以消耗体力进行洞察检定来了解敌人的能力。", "体力"),
                ClassFeature("精通战技", 7, "学习2种额外战技，战技威力提升。", "常驻"),
                ClassFeature("精通战技（二阶）", 10, "学习2种额外战技，战技威力进一步提升。", "常驻"),
                ClassFeature("坚定", 15, "进行豁免检定时可以消耗体力加入检定结果。", "反应"),
                ClassFeature("精通战技（三阶）", 18, "学习2种额外战技。", "常驻")
            )),
            Subclass("eldritch_knight", "奥法骑士", "将武术与奥术魔法融合，在战斗中施展法术的战士。", listOf(
                ClassFeature("法术施放", 3, "获得施法能力，学习2个戏法和3个1环法术。", "法术位"),
                ClassFeature("武器绑定", 3, "与武器建立魔法联结，无法被缴械，可以召唤武器。", "短休"),
                ClassFeature("战争魔法", 7, "攻击动作后可以作为附赠动作施展戏法。", "附赠动作"),
                ClassFeature("奥法打击", 10, "武器攻击可以附加额外力场伤害。", "常驻"),
                ClassFeature("强化战争魔法", 18, "施法后可以立即进行武器攻击。", "常驻")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("fighter_fighting_style", "选择战斗风格", "选择1种战斗风格，增强你的战斗能力。", 1, poolType = PoolType.FIGHTING_STYLE, priority = 12)
        )
    )

    // ============ 武僧 ============
    val monk = CharacterClass(
        id = "monk",
        name = "武僧",
        nameEn = "Monk",
        description = "武僧是通过身体训练和精神修行来掌握气的武术家。",
        hitDie = 8, // d8
        primaryAbilities = listOf("dexterity", "wisdom"),
        savingThrows = listOf("strength", "dexterity"),
        armorProficiencies = listOf(),
        weaponProficiencies = listOf("简易武器", "短剑"),
        toolProficiencies = listOf("自选一种工匠工具或乐器"),
        skillChoices = listOf("杂技", "运动", "历史", "洞悉", "宗教", "隐匿"),
        skillCount = 2,
        startingEquipment = listOf("一把短剑或任意简易武器", "一个地城探险者套组或探险者套组", "十支飞镖"),
        startingWealth = "5d4 gp",
        classFeatures = listOf(
            ClassFeature("无甲防御", 1, "未着甲且未持盾时，AC = 10 + 敏捷调整值 + 感知调整值。", "常驻"),
            ClassFeature("武术", 1, "徒手攻击和武僧武器伤害随等级提升。", "常驻"),
            ClassFeature("气", 2, "获得体力点数，用于各种武艺。短休或长休恢复。", "武僧等级/短休或长休")
        ),
        spellcasting = null,
        subclasses = listOf(
            Subclass("open_hand", "散打宗", "精通徒手战斗的武僧，擅长控制和压制敌人。", listOf(
                ClassFeature("散打技巧", 3, "徒手攻击命中时可以选择使目标无法反应、移动减半或摔倒。", "1次/回合"),
                ClassFeature("愈合术", 3, "使用气治疗自己，恢复3×武僧等级的生命值。", "1次/长休"),
                ClassFeature("毒息术", 6, "接触生物并使其中毒，豁免失败则昏迷至你的下回合结束。", "气"),
                ClassFeature("震惧掌", 11, "近战攻击可以使生物恐惧并逃跑。", "气"),
                ClassFeature("震颤掌", 17, "生物必须进行体质豁免，失败则降至0生命值。", "3气")
            )),
            Subclass("shadow", "暗影宗", "掌握暗影之力的武僧，擅长隐匿和快速移动。", listOf(
                ClassFeature("暗影艺术", 3, "消耗气施放黑暗、黑暗视觉、行踪无迹或沉默。", "气"),
                ClassFeature("暗影步", 6, "在昏暗或黑暗环境中，可以传送至多60尺。", "附赠动作"),
                ClassFeature("幻影打击", 11, "暗影步后攻击具有优势，命中额外造成2d10暗蚀伤害。", "常驻"),
                ClassFeature("精通黑暗", 17, "在魔法黑暗中可以视物，可以附着于垂直表面。", "常驻")
            )),
            Subclass("four_elements", "四象宗", "掌握元素力量的武僧，可以操控气施展元素法术。", listOf(
                ClassFeature("元素之力", 3, "学习元素法门，可以消耗气施放元素法术。", "气"),
                ClassFeature("元素精通", 6, "选择一种元素类型，对该元素伤害获得抗性。", "常驻"),
                ClassFeature("元素之魂", 11, "可以飞行至多30尺，持续1分钟。", "气"),
                ClassFeature("元素化身", 17, "获得元素生物的部分能力，可以穿越元素位面。", "长休")
            ))
        )
    )

    // ============ 圣武士 ============
    val paladin = CharacterClass(
        id = "paladin",
        name = "圣武士",
        nameEn = "Paladin",
        description = "圣武士是神圣的战士，他们发誓守护正义并惩戒邪恶。",
        hitDie = 10, // d10
        primaryAbilities = listOf("strength", "charisma"),
        savingThrows = listOf("wisdom", "charisma"),
        armorProficiencies = listOf("所有护甲", "盾牌"),
        weaponProficiencies = listOf("简易武器", "军用武器"),
        toolProficiencies = emptyList(),
        skillChoices = listOf("运动", "洞悉", "威吓", "医药", "游说", "宗教"),
        skillCount = 2,
        startingEquipment = listOf("一把军用武器和一个盾牌或两把军用武器", "五支标枪或一把简易武器", "链甲和一个圣徽", "一个祭司套组或探险者套组"),
        startingWealth = "5d4×10 gp",
        classFeatures = listOf(
            ClassFeature("神圣感知", 1, "感知60尺内的天界生物、邪魔或不死生物。", "动作"),
            ClassFeature("圣疗", 1, "治疗池 = 5×圣武士等级，动作触摸恢复生命值。长休恢复。", "治疗池/长休"),
            ClassFeature("神佑", 2, "近战命中后消耗法术位造成额外光耀伤害。", "常驻"),
            ClassFeature("引导神力", 3, "短休或长休恢复。", "1次（具体次数看誓言）")
        ),
        spellcasting = Spellcasting(
            ability = "charisma",
            spellSaveDc = "8 + 熟练加值 + 魅力调整值",
            spellAttackBonus = "熟练加值 + 魅力调整值",
            focus = "圣徽",
            cantripsKnown = emptyList(), // 圣武士不使用戏法
            spellsKnown = emptyList(), // 圣武士准备法术
            spellSlots = emptyMap()
        ),
        subclasses = listOf(
            Subclass("devotion", "奉献之誓", "圣武士中最常见的誓言，致力于正义、勇气和保护无辜者。", listOf(
                ClassFeature("誓言法术", 3, "始终准备的领域法术：1级防护善恶、虔诚护盾；3级次级复原、摩斯芬之武器；5级希望信标、解除魔法；7级行动自如、信仰守卫；9级群体治愈真言、通神术。", "常驻"),
                ClassFeature("引导神力：神圣之光", 3, "30尺内生物必须进行魅力豁免，失败则恐惧1分钟。", "引导神力"),
                ClassFeature("引导神力：神圣庇护", 3, "使用引导神力为武器注入神圣力量，攻击额外造成魅力调整值的神圣伤害。", "引导神力"),
                ClassFeature("神圣祝福", 7, "你和10尺内友方免疫魅惑。", "常驻"),
                ClassFeature("纯净心灵", 15, "免疫疾病和毒素，且不会因魔法而衰老。", "常驻"),
                ClassFeature("神圣使徒", 20, "获得30尺飞行速度，攻击附加额外光耀伤害，获得光环效果。", "1次/长休")
            )),
            Subclass("ancients", "远古之誓", "与自然世界立约，守护生命和光明的圣武士。", listOf(
                ClassFeature("誓言法术", 3, "始终准备的领域法术：1级命令术、虔诚护盾；3级强化属性、蒙昧术；5级希望信标、植物滋长；7级行动自如、石肤术；9级群体治愈真言、树跃术。", "常驻"),
                ClassFeature("引导神力：自然怒意", 3, "30尺内生物必须进行力量豁免，失败则被藤蔓束缚。", "引导神力"),
                ClassFeature("引导神力：抗拒死亡", 3, "生命值降至0但未直接死亡时，可以恢复1/2最大生命值。", "引导神力"),
                ClassFeature("远古之力", 7, "你和10尺内友方免疫恐惧，且对魔法有抗性。", "常驻"),
                ClassFeature("不死之身", 15, "生命值降至0时，改为降至1点生命值。", "1次/长休"),
                ClassFeature("远古勇士", 20, "获得30尺光环，友方在光环内获得5点临时生命值，且免疫恐慌。", "1次/长休")
            )),
            Subclass("vengeance", "复仇之誓", "发誓惩罚邪恶，以暴制暴的圣武士。", listOf(
                ClassFeature("誓言法术", 3, "始终准备的领域法术：1级猎人印记、虔诚护盾；3级迷雾步、灼热金属；5级加速、防护能量；7级行动自如、石肤术；9级怪物定身术、探知术。", "常驻"),
                ClassFeature("引导神力：憎恶仇敌", 3, "对宿敌造成优势，宿敌对你的攻击处于劣势。", "引导神力"),
                ClassFeature("引导神力：坚决复仇者", 3, "对宿敌的攻击无视半身或四分之三掩护。", "引导神力"),
                ClassFeature("无情复仇者", 7, "追击宿敌时速度+10尺，逃脱宿敌时不会引发借机攻击。", "常驻"),
                ClassFeature("灵魂之仇", 15, "对宿敌进行豁免时，可以改为成功。", "短休或长休"),
                ClassFeature("复仇天使", 20, "获得30尺飞行速度，攻击宿敌时攻击检定和伤害掷骰优势。", "1次/长休")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("paladin_fighting_style", "选择战斗风格", "选择1种战斗风格，增强你的战斗能力。", 1, poolType = PoolType.FIGHTING_STYLE, priority = 12)
        )
    )

    // ============ 游侠 ============
    val ranger = CharacterClass(
        id = "ranger",
        name = "游侠",
        nameEn = "Ranger",
        description = "游侠是荒野的守护者，精通追踪和狩猎。",
        hitDie = 10, // d10
        primaryAbilities = listOf("dexterity", "wisdom"),
        savingThrows = listOf("strength", "dexterity"),
        armorProficiencies = listOf("轻型护甲", "中型护甲", "盾牌"),
        weaponProficiencies = listOf("简易武器", "军用武器"),
        toolProficiencies = emptyList(),
        skillChoices = listOf("驯兽", "运动", "洞察", "调查", "自然", "察觉", "隐匿", "生存"),
        skillCount = 3,
        startingEquipment = listOf("鳞甲或皮甲", "两把短剑或两把简易近战武器", "一把长弓和二十支箭", "一个探险者套组"),
        startingWealth = "5d4×10 gp",
        classFeatures = listOf(
            ClassFeature("宿敌", 1, "选择一种敌人类型，对其有优势。", "常驻"),
            ClassFeature("自然探索者", 1, "选择一种地形，在其中获得各种优势。", "常驻"),
            ClassFeature("额外攻击", 5, "每回合一次攻击动作可攻击两次。", "常驻")
        ),
        spellcasting = Spellcasting(
            ability = "wisdom",
            spellSaveDc = "8 + 熟练加值 + 感知调整值",
            spellAttackBonus = "熟练加值 + 感知调整值",
            focus = "",
            cantripsKnown = emptyList(), // 游侠没有戏法
            spellsKnown = emptyList(), // 游侠准备法术
            spellSlots = emptyMap()
        ),
        subclasses = listOf(
            Subclass("hunter", "猎人", "专注于狩猎大型或危险的生物，擅长追踪和战斗。", listOf(
                ClassFeature("猎手战术", 3, "选择一种战术：巨像杀手（大型生物攻击你时劣势）、巨人杀手（大型生物攻击你时反击）、多重攻击防御（被多目标攻击时AC+4）。", "常驻"),
                ClassFeature("战术精通", 7, "选择额外一种猎手战术。", "常驻"),
                ClassFeature("多重攻击", 11, "攻击动作可以攻击两个生物。", "常驻"),
                ClassFeature("战术大师", 15, "选择额外一种猎手战术。", "常驻")
            )),
            Subclass("gloom_stalker", "幽暗追踪者", "潜行于黑暗中的猎人，擅长突袭和潜行。", listOf(
                ClassFeature("恐惧伏击", 3, "先攻检定+感知调整值，第一轮额外攻击一次且该攻击额外造成1d8伤害。", "先攻"),
                ClassFeature("黑暗魔法", 3, "可以施放黑暗术和迷雾步。", "长休"),
                ClassFeature("钢铁意志", 7, "感知豁免熟练，若已熟练则熟练加值翻倍。", "常驻"),
                ClassFeature("潜藏攻击", 11, "在黑暗中攻击时，可以隐形并传送到30尺内可见的未占据空间。", "短休或长休"),
                ClassFeature("暗影闪避", 15, "被攻击命中时，可以用反应使攻击改为未命中。", "短休或长休")
            )),
            Subclass("beast_master", "驯兽师", "与野兽伙伴并肩作战，建立深厚的羁绊。", listOf(
                ClassFeature("动物伙伴", 3, "获得一个野兽伙伴（狼、豹、黑熊等），可以命令它攻击或协助。", "常驻"),
                ClassFeature("卓越训练", 7, "伙伴可以执行疾走、撤离、闪避或协助动作。", "常驻"),
                ClassFeature("野性防御", 11, "伙伴可以对攻击你的生物进行借机攻击。", "常驻"),
                ClassFeature("风暴之伴", 15, "伙伴获得60尺飞行或游泳速度（选择一项）。", "常驻")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("ranger_fighting_style", "选择战斗风格", "选择1种战斗风格，增强你的战斗能力。", 1, poolType = PoolType.FIGHTING_STYLE, priority = 12)
        )
    )

    // ============ 游荡者 ============
    val rogue = CharacterClass(
        id = "rogue",
        name = "游荡者",
        nameEn = "Rogue",
        description = "游荡者是潜行和技巧的大师，擅长偷袭和解除陷阱。",
        hitDie = 8, // d8
        primaryAbilities = listOf("dexterity"),
        savingThrows = listOf("dexterity", "intelligence"),
        armorProficiencies = listOf("轻型护甲"),
        weaponProficiencies = listOf("简易武器", "手弩", "长剑", "刺剑", "短剑"),
        toolProficiencies = listOf("盗贼工具"),
        skillChoices = listOf("杂技", "运动", "欺瞒", "洞悉", "威吓", "调查", "察觉", "表演", "游说", "巧手", "隐匿"),
        skillCount = 4,
        startingEquipment = listOf("一把刺剑或一把短剑", "一把短弓和二十支箭或一把短剑", "皮甲、一个盗贼工具和两把匕首", "一个地城探险者套组"),
        startingWealth = "4d4×10 gp",
        classFeatures = listOf(
            ClassFeature("偷袭", 1, "每回合一次，满足条件时额外伤害。", "1次/回合"),
            ClassFeature("狡猾行动", 2, "附赠动作疾走、撤离或躲藏。", "常驻"),
            ClassFeature("直觉闪避", 5, "反应减半伤害。", "反应"),
            ClassFeature("可靠才能", 11, "熟练技能检定掷出9或更低视为10。", "常驻")
        ),
        spellcasting = null,
        subclasses = listOf(
            Subclass("assassin", "刺客", "精于暗杀和渗透的大师，擅长在敌人毫无防备时给予致命一击。", listOf(
                ClassFeature("专业杀手", 3, "1分钟观察生物后获得其信息（豁免DC、技能、伤害抗性等），且对该生物的攻击具有优势。", "常驻"),
                ClassFeature("突袭", 3, "对被突袭的生物的攻击是致命一击（双倍骰）。", "常驻"),
                ClassFeature("伪装大师", 9, "可以花费7天时间和25 gp创建伪装身份，包括文件、关系和背景。", "长休"),
                ClassFeature("冒充者", 13, "模仿生物的声音和笔迹，欺骗检定优势。", "常驻"),
                ClassFeature("死亡一击", 17, "致命一击使生物体质豁免失败则直接降至0生命值。", "常驻")
            )),
            Subclass("thief", "盗贼", "城市中的潜行大师，擅长攀爬、潜行和快速行动。", listOf(
                ClassFeature("快手", 3, "可以使用附赠动作进行巧手检定、使用盗贼工具或潜行。", "常驻"),
                ClassFeature("快手飞跃", 3, "攀爬不消耗额外移动力，可以跳跃移动。", "常驻"),
                ClassFeature("卓越潜行", 9, "潜行检定优势，且可以在普通光亮下潜行。", "常驻"),
                ClassFeature("快手反射", 13, "可以消耗反应使用盗贼工具解除陷阱或开锁。", "反应"),
                ClassFeature("反射闪避", 17, "敏捷豁免成功不受伤害，失败只受一半伤害。", "常驻")
            )),
            Subclass("arcane_trickster", "诡术师", "将魔法与盗贼技巧结合的游荡者，能够施展幻术和魅惑法术。", listOf(
                ClassFeature("法术施放", 3, "获得施法能力，学习3个戏法和3个1环法术（仅限幻术和惑控学派）。", "法术位"),
                ClassFeature("魔手", 3, "可以使用法师之手进行盗窃、使用盗贼工具或解除陷阱。", "常驻"),
                ClassFeature("灵活巧手", 9, "法师之手可以隐形，且可以造成1d8力场伤害。", "常驻"),
                ClassFeature("法术窃贼", 13, "法师之手可以偷取小型物品或从远处触发陷阱。", "常驻"),
                ClassFeature("精通幻术", 17, "幻术法术持续时间加倍，且可以施放高级隐形术。", "长休")
            ))
        )
    )

    // ============ 术士 ============
    val sorcerer = CharacterClass(
        id = "sorcerer",
        name = "术士",
        nameEn = "Sorcerer",
        description = "术士天生具有魔法力量，他们的魔法来自血脉或魔法事件。",
        hitDie = 6, // d6
        primaryAbilities = listOf("charisma"),
        savingThrows = listOf("constitution", "charisma"),
        armorProficiencies = listOf(),
        weaponProficiencies = listOf("匕首", "短棒", "飞镖", "轻弩"),
        toolProficiencies = emptyList(),
        skillChoices = listOf("奥秘", "欺瞒", "洞悉", "威吓", "游说", "宗教"),
        skillCount = 2,
        startingEquipment = listOf("一把轻弩和二十支箭或任意简易武器", "一个法器或材料包", "一个探险者套组和两把匕首"),
        startingWealth = "3d4×10 gp",
        classFeatures = listOf(
            ClassFeature("施法", 1, "魅力施法。", "常驻"),
            ClassFeature("术法起源", 1, "选择术法起源。", "常驻"),
            ClassFeature("魔力", 2, "用于创造法术位或超魔法。短休或长休恢复。", "2级开始获得/短休或长休"),
            ClassFeature("超魔法", 3, "选择超魔法选项。", "消耗魔力")
        ),
        spellcasting = Spellcasting(
            ability = "charisma",
            spellSaveDc = "8 + 熟练加值 + 魅力调整值",
            spellAttackBonus = "熟练加值 + 魅力调整值",
            focus = "",
            cantripsKnown = listOf(4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6),
            spellsKnown = listOf(2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 12, 13, 13, 14, 14, 15, 15, 15, 15),
            spellSlots = emptyMap()
        ),
        subclasses = listOf(
            Subclass("draconic", "龙族血脉", "体内流淌着龙族血液，获得龙鳞护甲和元素力量。", listOf(
                ClassFeature("龙族祖先", 1, "选择一种龙族祖先（黑、蓝、黄铜、青铜、铜、金、绿、红、银、白），获得对应的伤害类型。", "常驻"),
                ClassFeature("龙族体魄", 1, "未着甲时AC = 13 + 敏捷调整值，生命值每级+1。", "常驻"),
                ClassFeature("元素亲和", 6, "对应龙族祖先伤害类型的伤害加魅力调整值，消耗1魔力获得该抗性。", "魔力"),
                ClassFeature("龙翼", 14, "获得飞行速度，等于当前速度。", "常驻"),
                ClassFeature("龙族真身", 18, "1分钟飞行速度加倍，30尺内生物必须进行魅力豁免，失败则恐惧1分钟。", "1次/短休或长休")
            )),
            Subclass("wild_magic", "狂野魔法", "体内流淌着不稳定的魔法力量，施法时可能产生随机效果。", listOf(
                ClassFeature("狂野魔法浪涌", 1, "DM可以要求你在施法1环或更高法术时掷d20，结果为1则触发狂野魔法浪涌。", "触发"),
                ClassFeature("潮涌之力", 2, "获得2点潮涌之力，可以给自己攻击检定、检定或豁免加1d4。短休恢复。", "2次/短休或长休"),
                ClassFeature("强化潮涌", 6, "潮涌之力次数增加到4次，可以选择使其他生物获得加值或减值。", "4次/短休或长休"),
                ClassFeature("可控浪涌", 14, "触发狂野魔法浪涌时，可以掷两次并选择结果。", "常驻"),
                ClassFeature("法术炸弹", 18, "5或6环法术可以触发狂野魔法浪涌，并选择浪涌结果。", "1次/长休")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("sorcerer_cantrips", "选择术士戏法", "术士在1级时掌握4个戏法", 4, fromPool = listOf("术士"), poolType = PoolType.CANTRIP, priority = 10),
            ChoiceRequest("sorcerer_spells", "选择术士法术", "术士在1级时掌握2个1环法术", 2, fromPool = listOf("术士"), poolType = PoolType.SPELL_LEVEL_1, priority = 11)
        )
    )

    // ============ 邪术师 ============
    val warlock = CharacterClass(
        id = "warlock",
        name = "邪术师",
        nameEn = "Warlock",
        description = "邪术师通过与异界存在签订契约来获得魔法力量。",
        hitDie = 8, // d8
        primaryAbilities = listOf("charisma"),
        savingThrows = listOf("wisdom", "charisma"),
        armorProficiencies = listOf("轻型护甲"),
        weaponProficiencies = listOf("简易武器"),
        toolProficiencies = emptyList(),
        skillChoices = listOf("奥秘", "欺瞒", "历史", "威吓", "调查", "自然", "宗教"),
        skillCount = 2,
        startingEquipment = listOf("一把轻弩和二十支箭或任意简易武器", "皮甲、一把简易武器和两把匕首", "一个法器或材料包", "一个地城探险者套组或学者套组"),
        startingWealth = "4d4×10 gp",
        classFeatures = listOf(
            ClassFeature("异界宗主", 1, "选择宗主。", "常驻"),
            ClassFeature("契约魔法", 1, "短休或长休恢复法术位。", "1-2个法术位/短休或长休"),
            ClassFeature("契约恩惠", 3, "选择契约恩惠。", "常驻"),
            ClassFeature("玄秘奥秘", 11, "获得6-9环法术各1个。", "1次/长休")
        ),
        spellcasting = Spellcasting(
            ability = "charisma",
            spellSaveDc = "8 + 熟练加值 + 魅力调整值",
            spellAttackBonus = "熟练加值 + 魅力调整值",
            focus = "",
            cantripsKnown = listOf(2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4),
            spellsKnown = listOf(2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15),
            spellSlots = emptyMap()
        ),
        subclasses = listOf(
            Subclass("archfey", "至高妖精", "与一个来自妖精荒野的强大存在签订契约，获得妖精魔法和迷惑能力。", listOf(
                ClassFeature("妖精风采", 1, "短休或长休后，你可以施放迷幻舞步和妖火术，无需法术位。", "短休或长休"),
                ClassFeature("迷雾逃逸", 6, "被攻击命中时，可以使用反应变为隐形并传送至多60尺。", "短休或长休"),
                ClassFeature("黑暗狂想曲", 10, "你免疫魅惑，魔法无法让你陷入睡眠。", "常驻"),
                ClassFeature("诡秘灵魂", 14, "被攻击命中时，可以使攻击改为未命中，短休或长休恢复。", "短休或长休")
            )),
            Subclass("fiend", "恶魔", "与下层位面的恶魔领主签订契约，获得火焰抗性和黑暗力量。", listOf(
                ClassFeature("黑暗赐福", 1, "当你将一个敌对生物降至0生命值时，获得临时生命值。", "触发"),
                ClassFeature("火焰之血", 6, "你获得火焰抗性，且你的法术可以附加火焰伤害。", "常驻"),
                ClassFeature("黑暗召唤", 10, "选择一个伤害类型，你获得该伤害类型的抗性。", "长休"),
                ClassFeature("末日之火", 14, "当你受到伤害时，可以使用反应让攻击者承受等同于你术士等级+魅力调整值的黯蚀伤害。", "反应")
            )),
            Subclass("great_old_one", "旧日支配者", "与来自遥远异界的神秘存在签订契约，获得精神力量和心灵感应能力。", listOf(
                ClassFeature("觉醒心灵", 1, "你可以与30尺内的任何生物进行心灵感应交流。", "常驻"),
                ClassFeature("熵光守护", 6, "被攻击命中时，可以使用反应让攻击者在下次攻击前处于劣势。", "反应"),
                ClassFeature("强韧心智", 10, "你对心灵伤害具有抗性，且魅惑和恐慌对你无效。", "常驻"),
                ClassFeature("创造仆从", 14, "你可以魅惑一个类人生物，短休或长休恢复。", "短休或长休")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("warlock_cantrips", "选择邪术师戏法", "邪术师在1级时掌握2个戏法", 2, fromPool = listOf("邪术师"), poolType = PoolType.CANTRIP, priority = 10),
            ChoiceRequest("warlock_spells", "选择邪术师法术", "邪术师在1级时掌握2个1环法术", 2, fromPool = listOf("邪术师"), poolType = PoolType.SPELL_LEVEL_1, priority = 11)
        )
    )

    // ============ 法师 ============
    val wizard = CharacterClass(
        id = "wizard",
        name = "法师",
        nameEn = "Wizard",
        description = "法师通过学习奥术典籍和魔法理论来掌握魔法。",
        hitDie = 6, // d6
        primaryAbilities = listOf("intelligence"),
        savingThrows = listOf("intelligence", "wisdom"),
        armorProficiencies = listOf(),
        weaponProficiencies = listOf("匕首", "短棒", "飞镖", "轻弩"),
        toolProficiencies = emptyList(),
        skillChoices = listOf("奥秘", "历史", "洞悉", "调查", "医药", "宗教"),
        skillCount = 2,
        startingEquipment = listOf("一把长棍或一把匕首", "一个法器或材料包", "一本法术书", "一个学者套组或探险者套组"),
        startingWealth = "4d4×10 gp",
        classFeatures = listOf(
            ClassFeature("施法", 1, "智力施法，法术书记录法术。", "常驻"),
            ClassFeature("秘法回想", 2, "短休时恢复部分法术位。", "1次/短休"),
            ClassFeature("法术精通", 18, "准备1个1环和2环法术无限施放。", "常驻"),
            ClassFeature("招牌法术", 20, "掌握2个3环法术，3环无限施放。", "常驻")
        ),
        spellcasting = Spellcasting(
            ability = "intelligence",
            spellSaveDc = "8 + 熟练加值 + 智力调整值",
            spellAttackBonus = "熟练加值 + 智力调整值",
            focus = "法术书",
            cantripsKnown = listOf(3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5),
            spellsKnown = emptyList(), // 法师从法术书准备
            spellSlots = emptyMap()
        ),
        subclasses = listOf(
            Subclass("abjuration", "防护学派", "专注于防护魔法，能够创造护盾和抵御魔法效果。", listOf(
                ClassFeature("防护学者", 2, "施放防护法术时，获得等于两倍法术环阶的奥术守护士生命值。", "常驻"),
                ClassFeature("投射守护士", 6, "30尺内友方受攻击时，可以用反应转移奥术守护士保护该友方。", "反应"),
                ClassFeature("精通防护", 10, "施放防护法术时，若你处于法术影响范围内，则你可以完全免疫该法术效果。", "常驻"),
                ClassFeature("法术抗性", 14, "对抗法术时豁免检定优势，法术伤害抗性。", "常驻")
            )),
            Subclass("conjuration", "咒法学派", "专注于召唤魔法，能够召唤生物和创造物品。", listOf(
                ClassFeature("咒法学者", 2, "召唤或创造的物品和生物持续时间加倍，且召唤物不会在你失去专注时立即消失。", "常驻"),
                ClassFeature("微缩传送", 6, "短休或长休时，可以将一件物品传送到异位面储存，之后可以召唤取出。", "常驻"),
                ClassFeature("专注咒法", 10, "召唤法术需要专注时，失去专注不会立即结束召唤，而是持续1分钟。", "常驻"),
                ClassFeature("耐久召唤", 14, "召唤生物获得30点临时生命值，且对你的法术免疫。", "常驻")
            )),
            Subclass("divination", "预言学派", "专注于预言魔法，能够预知未来和获取隐藏信息。", listOf(
                ClassFeature("预兆", 2, "长休后掷两枚d20并记录结果，之后可以替换一次攻击、检定或豁免的结果。", "长休"),
                ClassFeature("专家预言", 6, "施展预言法术消耗减半，且可以更频繁地施展预言法术。", "常驻"),
                ClassFeature("第三眼", 10, "短休后选择获得60尺黑暗视觉、以太视界、理解语言或看穿隐形。", "短休"),
                ClassFeature("高等预兆", 14, "长休后掷三枚d20并记录结果。", "常驻")
            )),
            Subclass("enchantment", "附魔学派", "专注于附魔魔法，能够魅惑和控制他人心智。", listOf(
                ClassFeature("催眠凝视", 2, "动作使5尺内生物陷入魅惑，效果持续至你的下回合结束。", "短休或长休"),
                ClassFeature("直觉魅惑", 6, "被攻击时可以用反应魅惑攻击者，攻击改为未命中。", "长休"),
                ClassFeature("分裂魅惑", 10, "魅惑法术可以影响两个目标而非一个。", "常驻"),
                ClassFeature("支配魔法", 14, "被魅惑生物的豁免处于劣势，且不会在你造成伤害时解除魅惑。", "常驻")
            )),
            Subclass("evocation", "塑能学派", "专注于塑能魔法，能够操控能量造成伤害。", listOf(
                ClassFeature("塑能学者", 2, "塑能法术可以选择生物自动成功豁免并免受伤害。", "常驻"),
                ClassFeature("强效塑能", 6, "法术伤害掷出最小值时，可以选择重掷。", "常驻"),
                ClassFeature("塑形法术", 10, "塑能法术范围中可以选择生物自动成功豁免。", "常驻"),
                ClassFeature("超限导能", 14, "法术伤害最大化，但下一回合不能施法。", "长休")
            )),
            Subclass("illusion", "幻术学派", "专注于幻术魔法，能够创造幻象和改变外观。", listOf(
                ClassFeature("幻术学者", 2, "学习次级幻影戏法，可以创造更复杂的幻象。", "常驻"),
                ClassFeature("改良幻术", 6, "可以创造声音和轻微气味，幻象可以持续1分钟无需专注。", "常驻"),
                ClassFeature("真实幻术", 10, "幻术可以造成1/5真实伤害，且真实触感。", "常驻"),
                ClassFeature("支配幻术", 14, "对幻象真实性的质疑需要通过智力检定，否则完全相信幻象。", "常驻")
            )),
            Subclass("necromancy", "死灵学派", "专注于死灵魔法，能够操控生命能量和亡灵。", listOf(
                ClassFeature("死灵学者", 2, "杀死生物时恢复等于法术环阶×3的生命值。", "常驻"),
                ClassFeature("命匣", 6, "短休或长休时，可以为命匣充能，生命值降至0时改为降至1点。", "长休"),
                ClassFeature("亡灵控制", 10, "对不死生物的魅力检定优势，且可以控制被魅惑的不死生物。", "常驻"),
                ClassFeature("命匣大师", 14, "命匣可以保护你免受即死效果，且可以储存更多生命能量。", "常驻")
            )),
            Subclass("transmutation", "变化学派", "专注于变化魔法，能够改变物质形态和属性。", listOf(
                ClassFeature("变化学者", 2, "抄写变化法术时间和金币消耗减半。", "常驻"),
                ClassFeature("变化石", 6, "短休时制作变化石，储存变化法术供他人使用。", "短休"),
                ClassFeature("变形者", 10, "变形法术对自己施放时，可以无视物质成分且持续时间加倍。", "常驻"),
                ClassFeature("转化大师", 14, "可以改变非魔法物品的性质，如将铅变成金（价值不超过25gp）。", "短休")
            ))
        ),
        choiceRequests = listOf(
            ChoiceRequest("wizard_cantrips", "选择法师戏法", "法师在1级时掌握3个戏法", 3, fromPool = listOf("法师"), poolType = PoolType.CANTRIP, priority = 10),
            ChoiceRequest("wizard_spells", "选择法师法术", "法师在1级时法术书记录6个1环法术", 6, fromPool = listOf("法师"), poolType = PoolType.SPELL_LEVEL_1, priority = 11)
        )
    )

    // ============ 辅助数据 ============

    /** 按ID获取职业 */
    fun getById(id: String): CharacterClass? = allClasses.find { it.id == id }

    /** 获取所有职业ID列表 */
    fun getAllIds(): List<String> = allClasses.map { it.id }

    /** 检查是否需要初始化数据 */
    fun isInitialized(): Boolean = allClasses.size >= 12

    /**
     * Gives the same result as getById, a linear scan comparing id with ==, so the match is exact
     * and case-sensitive. For example, "bard" returns the bard entry, while "Bard", " bard" or an
     * empty string return null. Callers must handle null for any id not in allClasses. With twelve
     * entries the scan costs at most twelve string comparisons.
     */
    fun getClassById(id: String): CharacterClass? {
        // find returns the first entry whose id matches. The twelve ids in allClasses are all
        // distinct, so at most one entry can match, and the list order only affects how many
        // comparisons run before the hit.
        return allClasses.find { it.id == id }
    }

    // Matches the localized name exactly or the English name case-insensitively
    fun getClassByName(name: String): CharacterClass? {
        // The second argument to equals is ignoreCase, so "WIZARD", "wizard" and "Wizard" all
        // resolve to the wizard entry, and "法师" resolves to it through the exact name check.
        // Neither side is trimmed, so a leading or trailing space makes both checks fail and the
        // result is null. The twelve localized names and the twelve English names are each
        // distinct, and none appears in both sets, so at most one class can match whatever the
        // list order.
        return allClasses.find { it.name == name || it.nameEn.equals(name, true) }
    }

    /**
     * Keys on the class id string, not on a CharacterClass or its localized name, and returns race
     * display names matched by text, in recommendation order. Fighter and rogue return five names,
     * the other ten known ids return four, and any other string returns a two-name fallback. The
     * result is therefore never empty. For example, "rogue" gives five entries starting with
     * "轻足半身人", while "Rogue" is not a key and falls to the fallback ["人类-变体", "半精灵"].
     */
    fun getRecommendedRaces(classId: String): List<String> {
        // A when on a String compares with equals, so each branch needs an exact, case-sensitive
        // id. Every id in allClasses has its own branch. A class added to allClasses without a
        // matching branch here would silently get the else fallback instead of an error.
        return when (classId) {
            "cleric" -> listOf("丘陵矮人", "人类-变体", "木精灵", "半精灵")
            "ranger" -> listOf("木精灵", "人类-变体", "轻足半身人", "半精灵")
            "fighter" -> listOf("人类-变体", "半兽人", "山地矮人", "精灵", "兽人")
            "paladin" -> listOf("半精灵", "龙裔", "人类-变体", "兽人")
            "wizard" -> listOf("高等精灵", "半精灵", "人类-变体", "岩侏儒")
            "bard" -> listOf("半精灵", "轻足半身人", "提夫林", "人类-变体")
            "monk" -> listOf("木精灵", "人类-变体", "轻足半身人", "半兽人")
            "druid" -> listOf("木精灵", "森林侏儒", "丘陵矮人", "人类-变体")
            "rogue" -> listOf("轻足半身人", "卓尔", "人类-变体", "半精灵", "森林侏儒")
            "warlock" -> listOf("半精灵", "提夫林", "人类-变体", "轻足半身人")
            "barbarian" -> listOf("半兽人", "山地矮人", "人类-变体", "兽人")
            "sorcerer" -> listOf("龙裔", "半精灵", "提夫林", "人类-变体")
            else -> listOf("人类-变体", "半精灵")
        }
    }
}
