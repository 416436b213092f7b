/*
 * Holds a fixed, in-memory catalogue of playable race definitions as Race values. Each value
 * carries an id, Chinese and English names, a description, ability bonuses keyed by lowercase
 * ability name, an age range, alignment text, size, speed in feet, traits and languages. Some
 * traits also carry a ChoiceRequest (step id, count, pool type, priority) or AutoGrant entries for
 * code that builds a character to act on. The allRaces list gathers the values once, and the id
 * and name lookups search it in order. getRecommendedClasses reads a separate hard-coded table
 * keyed by race id, without consulting allRaces.
 */
package com.galderen.ai.dnd.data

/**
 * A Kotlin object is a single instance, initialised on first access, and its race properties are
 * built top to bottom at that point. A new race must be both declared here and added to allRaces,
 * or getRaceById and getRaceByName will not find it. Ids should stay unique, because each lookup
 * returns the first matching entry. The two name fields should also stay unique. A new
 * ChoiceRequest needs a stepId that no other trait uses, such as "high_elf_cantrip" or
 * "variant_human_skill". Priority values in use are 10 and 11.
 */
object RaceData {
    /**
     * 龙裔 Dragonborn
     * 力量+2, 魅力+1
     */
    val dragonborn = Race(
        "dragonborn", "龙裔", "Dragonborn",
        "龙族后裔，拥有龙族血统带来的吐息武器和伤害抗性。龙裔骄傲而高贵，渴望在世间留下自己的印记。",
        mapOf("strength" to 2, "charisma" to 1),
        AgeRange(15, 80),
        "龙裔倾向于极端，选择善良或邪恶的一边。",
        Size.MEDIUM, 30,
        listOf(
            RacialTrait("龙族血统", "选择一种龙族祖先，决定伤害类型和吐息武器形状"),
            RacialTrait("吐息武器", "动作使用，15尺锥形或5×30尺直线区域。区域内生物进行豁免(DC=8+体质调整值+熟练加值)，失败受到2d6伤害，成功减半。伤害在6级增至3d6，11级4d6，16级5d6。使用后需短休或长休恢复。"),
            RacialTrait("伤害抗性", "具有与龙族祖先对应的伤害抗性。")
        ),
        listOf("通用语", "龙语"),
        emptyList()
    )

    /**
     * 龙裔 - 黑龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：强酸
     * 吐息武器：5×30尺直线，强酸伤害
     */
    val dragonbornBlack = Race(
        "dragonborn_black", "龙裔-黑龙", "Black Dragonborn",
        "黑龙后裔，拥有强酸吐息。黑龙通常居住在沼泽中，性格残忍狡诈。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于邪恶", Size.MEDIUM, 30,
        listOf(
            RacialTrait("强酸吐息", "5×30尺直线区域，强酸伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("强酸抗性", "对强酸伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 蓝龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：闪电
     * 吐息武器：5×30尺直线，闪电伤害
     */
    val dragonbornBlue = Race(
        "dragonborn_blue", "龙裔-蓝龙", "Blue Dragonborn",
        "蓝龙后裔，拥有闪电吐息。蓝龙居住在沙漠中，骄傲而守序。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于邪恶", Size.MEDIUM, 30,
        listOf(
            RacialTrait("闪电吐息", "5×30尺直线区域，闪电伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("闪电抗性", "对闪电伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 绿龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：毒素
     * 吐息武器：15尺锥形，毒素伤害
     */
    val dragonbornGreen = Race(
        "dragonborn_green", "龙裔-绿龙", "Green Dragonborn",
        "绿龙后裔，拥有毒素吐息。绿龙居住在森林中，善于操纵和欺骗。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于邪恶", Size.MEDIUM, 30,
        listOf(
            RacialTrait("毒素吐息", "15尺锥形区域，毒素伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("毒素抗性", "对毒素伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 红龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：火焰
     * 吐息武器：15尺锥形，火焰伤害
     */
    val dragonbornRed = Race(
        "dragonborn_red", "龙裔-红龙", "Red Dragonborn",
        "红龙后裔，拥有火焰吐息。红龙是最强大的彩色龙，贪婪而残暴。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于邪恶", Size.MEDIUM, 30,
        listOf(
            RacialTrait("火焰吐息", "15尺锥形区域，火焰伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("火焰抗性", "对火焰伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 白龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：冷冻
     * 吐息武器：15尺锥形，冷冻伤害
     */
    val dragonbornWhite = Race(
        "dragonborn_white", "龙裔-白龙", "White Dragonborn",
        "白龙后裔，拥有冷冻吐息。白龙是彩色龙中最弱小的，但同样危险。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于邪恶", Size.MEDIUM, 30,
        listOf(
            RacialTrait("冷冻吐息", "15尺锥形区域，冷冻伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("冷冻抗性", "对冷冻伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 黄铜龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：火焰
     * 吐息武器：5×30尺直线，火焰伤害
     */
    val dragonbornBrass = Race(
        "dragonborn_brass", "龙裔-黄铜龙", "Brass Dragonborn",
        "黄铜龙后裔，拥有火焰吐息。黄铜龙喜欢交谈，性格好奇而友善。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于善良", Size.MEDIUM, 30,
        listOf(
            RacialTrait("火焰吐息", "5×30尺直线区域，火焰伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("火焰抗性", "对火焰伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 青铜龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：闪电
     * 吐息武器：15尺锥形，闪电伤害
     */
    val dragonbornBronze = Race(
        "dragonborn_bronze", "龙裔-青铜龙", "Bronze Dragonborn",
        "青铜龙后裔，拥有闪电吐息。青铜龙是海洋的守护者，正义而可靠。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于善良", Size.MEDIUM, 30,
        listOf(
            RacialTrait("闪电吐息", "15尺锥形区域，闪电伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("闪电抗性", "对闪电伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 铜龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：强酸
     * 吐息武器：15尺锥形，强酸伤害
     */
    val dragonbornCopper = Race(
        "dragonborn_copper", "龙裔-铜龙", "Copper Dragonborn",
        "铜龙后裔，拥有强酸吐息。铜龙喜欢讲故事和恶作剧，幽默而聪明。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于善良", Size.MEDIUM, 30,
        listOf(
            RacialTrait("强酸吐息", "15尺锥形区域，强酸伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("强酸抗性", "对强酸伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 银龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：冷冻
     * 吐息武器：15尺锥形，冷冻伤害
     */
    val dragonbornSilver = Race(
        "dragonborn_silver", "龙裔-银龙", "Silver Dragonborn",
        "银龙后裔，拥有冷冻吐息。银龙优雅而高贵，是所有金属龙中最友善的。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于善良", Size.MEDIUM, 30,
        listOf(
            RacialTrait("冷冻吐息", "15尺锥形区域，冷冻伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("冷冻抗性", "对冷冻伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 龙裔 - 金龙后裔
     * 力量+2, 魅力+1
     * 伤害类型：火焰
     * 吐息武器：15尺锥形，火焰伤害
     */
    val dragonbornGold = Race(
        "dragonborn_gold", "龙裔-金龙", "Gold Dragonborn",
        "金龙后裔，拥有火焰吐息。金龙是金属龙中最强大的，智慧而威严。",
        mapOf("strength" to 2, "charisma" to 1), AgeRange(15, 80), "倾向于善良", Size.MEDIUM, 30,
        listOf(
            RacialTrait("火焰吐息", "15尺锥形区域，火焰伤害。豁免DC=8+体质调整值+熟练加值，失败受2d6伤害(6级3d6,11级4d6,16级5d6)，成功减半。短休或长休恢复。"),
            RacialTrait("火焰抗性", "对火焰伤害具有抗性。")
        ),
        listOf("通用语", "龙语"), emptyList()
    )

    /**
     * 矮人 - 丘陵矮人
     * 体质+2, 睿知+1
     * 特征：黑暗视觉、矮人韧性、石中精妙、武器训练、坚韧
     */
    val hillDwarf = Race(
        "hill_dwarf", "矮人-丘陵", "Hill Dwarf",
        "丘陵矮人以其坚韧和直觉而闻名。他们适应力强，能够在各种环境中生存。",
        mapOf("constitution" to 2, "wisdom" to 1), AgeRange(50, 350),
        "大多数矮人是守序的，倾向于善良。", Size.MEDIUM, 25,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉，在微光和黑暗中有特殊视觉能力。"),
            RacialTrait("矮人韧性", "对抗毒素的豁免检定具有优势，对毒素伤害具有抗性。"),
            RacialTrait("石中精妙", "进行与石材起源相关的智力(历史)检定时，被视为熟练，并可将熟练加值的两倍加到检定上。"),
            RacialTrait("武器训练", "熟练使用战斧、手斧、轻型锤和战锤。"),
            RacialTrait("坚韧", "生命值最大值每级增加1。")
        ),
        listOf("通用语", "矮人语"), emptyList()
    )

    /**
     * 矮人 - 山地矮人
     * 体质+2, 力量+2
     * 特征：黑暗视觉、矮人韧性、石中精妙、武器训练、护甲训练
     */
    val mountainDwarf = Race(
        "mountain_dwarf", "矮人-山地", "Mountain Dwarf",
        "山地矮人以其战斗能力和护甲训练而闻名。他们是天生的战士。",
        mapOf("constitution" to 2, "strength" to 2), AgeRange(50, 350),
        "大多数矮人是守序的，倾向于善良。", Size.MEDIUM, 25,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("矮人韧性", "对抗毒素的豁免检定具有优势，对毒素伤害具有抗性。"),
            RacialTrait("石中精妙", "进行与石材起源相关的智力(历史)检定时，被视为熟练，并可将熟练加值的两倍加到检定上。"),
            RacialTrait("武器训练", "熟练使用战斧、手斧、轻型锤和战锤。"),
            RacialTrait("护甲训练", "熟练使用轻型和中型护甲。")
        ),
        listOf("通用语", "矮人语"), emptyList()
    )

    /**
     * 精灵 - 高等精灵
     * 敏捷+2, 智力+1
     * 特征：黑暗视觉、敏锐感官、妖精血统、出神、精灵武器训练、戏法、额外语言
     */
    val highElf = Race(
        "high_elf", "精灵-高等", "High Elf",
        "高等精灵精通魔法和学术。他们是最具魔法天赋的精灵亚种。",
        mapOf("dexterity" to 2, "intelligence" to 1), AgeRange(100, 750),
        "精灵倾向于混乱善良。", Size.MEDIUM, 30,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("敏锐感官", "获得察觉技能的熟练。"),
            RacialTrait("妖精血统", "对抗魅惑的豁免检定具有优势，且魔法无法让你睡眠。"),
            RacialTrait("出神", "精灵不需要睡眠。每天进行4小时的深度出神冥想，获得长休效果。"),
            RacialTrait("精灵武器训练", "熟练使用长剑、短剑、短弓和长弓。"),
            RacialTrait("戏法", "知晓一个来自法师法术列表的戏法，智力为施法关键属性。", choiceRequest = ChoiceRequest(
                stepId = "high_elf_cantrip", label = "选择戏法",
                description = "高等精灵天生掌握一个法师戏法，请从法师戏法列表中选择一个",
                count = 1, fromPool = listOf("法师"),
                poolType = PoolType.CANTRIP, priority = 10
            )),
            RacialTrait("额外语言", "可以说、读、写一种额外的自选语言。")
        ),
        listOf("通用语", "精灵语"), emptyList()
    )

    /**
     * 精灵 - 木精灵
     * 敏捷+2, 睿知+1
     * 特征：黑暗视觉、敏锐感官、妖精血统、出神、精灵武器训练、轻捷步伐
     */
    val woodElf = Race(
        "wood_elf", "精灵-木", "Wood Elf",
        "木精灵与自然紧密相连，是优秀的游侠和巡林客。",
        mapOf("dexterity" to 2, "wisdom" to 1), AgeRange(100, 750),
        "精灵倾向于混乱善良。", Size.MEDIUM, 35,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("敏锐感官", "获得察觉技能的熟练。"),
            RacialTrait("妖精血统", "对抗魅惑的豁免检定具有优势，且魔法无法让你睡眠。"),
            RacialTrait("出神", "每天进行4小时的深度出神冥想。"),
            RacialTrait("精灵武器训练", "熟练使用长剑、短剑、短弓和长弓。"),
            RacialTrait("轻捷步伐", "被非魔法植物造成的困难地形不影响你。"),
            RacialTrait("野性面具", "可以在轻微遮蔽（如落叶、降雨、雾气等）处进行躲藏。")
        ),
        listOf("通用语", "精灵语"), emptyList()
    )

    /**
     * 精灵 - 卓尔
     * 敏捷+2, 魅力+1
     * 特征：高级黑暗视觉、敏锐感官、妖精血统、出神、阳光敏感、卓尔魔法、武器训练
     */
    val drow = Race(
        "drow", "精灵-卓尔", "Drow",
        "卓尔是居住在幽暗地域的黑暗精灵，拥有高级黑暗视觉和阳光敏感。",
        mapOf("dexterity" to 2, "charisma" to 1), AgeRange(100, 750),
        "卓尔倾向于混乱。", Size.MEDIUM, 30,
        listOf(
            RacialTrait("高级黑暗视觉", "120尺黑暗视觉。"),
            RacialTrait("敏锐感官", "获得察觉技能的熟练。"),
            RacialTrait("妖精血统", "对抗魅惑的豁免检定具有优势，且魔法无法让你睡眠。"),
            RacialTrait("出神", "每天进行4小时的深度出神冥想。"),
            RacialTrait("阳光敏感", "在阳光直射下进行攻击检定和感知(察觉)检定时具有劣势。"),
            RacialTrait("卓尔魔法", "3级时可以施放侦测魔法(1次/长休)，5级时可以施放妖火术(1次/长休)。魅力为施法关键属性。",
                autoGrants = listOf(AutoGrant.Cantrip("舞光术"))),
            RacialTrait("武器训练", "熟练使用刺剑、短剑和手弩。",
                autoGrants = listOf(AutoGrant.WeaponProficiencies(listOf("刺剑", "短剑", "手弩"))))
        ),
        listOf("通用语", "精灵语"), emptyList()
    )

    /**
     * 侏儒 - 森林侏儒
     * 智力+2, 敏捷+1
     * 特征：黑暗视觉、侏儒狡黠、自然幻术师、小型野兽交谈
     */
    val forestGnome = Race(
        "forest_gnome", "侏儒-森林", "Forest Gnome",
        "森林侏儒与自然和动物有特殊的联系。",
        mapOf("intelligence" to 2, "dexterity" to 1), AgeRange(40, 500),
        "侏儒倾向于混乱善良。", Size.SMALL, 25,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("侏儒狡黠", "进行智力、感知和魅力豁免时，对抗魔法具有优势。"),
            RacialTrait("自然幻术师", "知晓次级幻影戏法，智力为施法关键属性。"),
            RacialTrait("小型野兽交谈", "可以通过声音和手势与小型或更小的野兽进行简单交流。")
        ),
        listOf("通用语", "侏儒语"), emptyList()
    )

    /**
     * 侏儒 - 岩侏儒
     * 智力+2, 体质+1
     * 特征：黑暗视觉、侏儒狡黠、工匠学识、修补匠
     */
    val rockGnome = Race(
        "rock_gnome", "侏儒-岩", "Rock Gnome",
        "岩侏儒是天生的发明家和工匠。",
        mapOf("intelligence" to 2, "constitution" to 1), AgeRange(40, 500),
        "侏儒倾向于混乱善良。", Size.SMALL, 25,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("侏儒狡黠", "进行智力、感知和魅力豁免时，对抗魔法具有优势。"),
            RacialTrait("工匠学识", "进行与魔法、炼金或技术装置相关的历史检定时，可以将熟练加值的两倍加到检定上。"),
            RacialTrait("修补匠", "拥有工匠工具(修补匠工具)，可以使用这些工具制作小型发条装置(如玩具、打火器、音乐盒)。")
        ),
        listOf("通用语", "侏儒语"), emptyList()
    )

    /**
     * 半身人 - 轻足
     * 敏捷+2, 魅力+1
     * 特征：幸运、勇敢、灵巧、天生善言
     */
    val lightfootHalfling = Race(
        "lightfoot_halfling", "半身人-轻足", "Lightfoot Halfling",
        "轻足半身人善于社交和隐匿，能够融入人群。",
        mapOf("dexterity" to 2, "charisma" to 1), AgeRange(20, 150),
        "半身人倾向于守序善良。", Size.SMALL, 25,
        listOf(
            RacialTrait("幸运", "当掷出攻击、检定或豁免的自然1时，可以重掷并采用新结果。"),
            RacialTrait("勇敢", "对恐慌状态具有优势。"),
            RacialTrait("灵巧", "可以穿越任何体型更大生物的空间。"),
            RacialTrait("天生善言", "可以尝试躲在体型更大生物背后。")
        ),
        listOf("通用语", "半身人语"), emptyList()
    )

    /**
     * 半身人 - 强心
     * 敏捷+2, 体质+1
     * 特征：幸运、勇敢、灵巧、强心体魄
     */
    val stoutHalfling = Race(
        "stout_halfling", "半身人-强心", "Stout Halfling",
        "强心半身人比其他半身人更加坚韧。",
        mapOf("dexterity" to 2, "constitution" to 1), AgeRange(20, 150),
        "半身人倾向于守序善良。", Size.SMALL, 25,
        listOf(
            RacialTrait("幸运", "当掷出攻击、检定或豁免的自然1时，可以重掷并采用新结果。"),
            RacialTrait("勇敢", "对恐慌状态具有优势。"),
            RacialTrait("灵巧", "可以穿越任何体型更大生物的空间。"),
            RacialTrait("强心体魄", "对毒素伤害具有抗性，对抗毒素的豁免检定具有优势。")
        ),
        listOf("通用语", "半身人语"), emptyList()
    )

    /**
     * 半精灵
     * 魅力+2, 另外两项不同属性各+1
     * 特征：黑暗视觉、妖精血统、多才多艺、属性增加
     */
    val halfElf = Race(
        "half_elf", "半精灵", "Half-Elf",
        "半精灵兼具人类和精灵的血统，适应力强且魅力出众。",
        mapOf("charisma" to 2), AgeRange(20, 180),
        "半精灵倾向于混乱，倾向于善良。", Size.MEDIUM, 30,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("妖精血统", "对抗魅惑的豁免检定具有优势，且魔法无法让你睡眠。"),
            RacialTrait("多才多艺", "获得两项自选技能的熟练。", choiceRequest = ChoiceRequest(
                stepId = "half_elf_skills", label = "选择技能熟练",
                description = "半精灵天生多才多艺，请选择2个技能获得熟练",
                count = 2, poolType = PoolType.SKILL, priority = 10
            )),
            RacialTrait("属性增加", "魅力+2，另外两项不同属性各+1。")
        ),
        listOf("通用语", "精灵语"), emptyList()
    )

    /**
     * 半兽人
     * 力量+2, 体质+1
     * 特征：黑暗视觉、不屈、凶恶攻击、凶猛攻击
     */
    val halfOrc = Race(
        "half_orc", "半兽人", "Half-Orc",
        "半兽人结合了人类和兽人的特质，是可怕的战士。",
        mapOf("strength" to 2, "constitution" to 1), AgeRange(14, 75),
        "半兽人倾向于混乱。", Size.MEDIUM, 30,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("不屈", "生命值降至0但未直接杀死时，可以改为降至1（1次/长休）。"),
            RacialTrait("凶恶攻击", "近战武器暴击时，额外增加一个伤害骰。"),
            RacialTrait("凶猛攻击", "当使用近战武器攻击降至0生命值的生物时，可以额外造成1d12的同类伤害。")
        ),
        listOf("通用语", "兽人语"), emptyList()
    )

    /**
     * 人类 - 普通人类
     * 所有属性+1
     * 特征：多才多艺、适应力强、额外语言
     */
    val human = Race(
        "human", "人类", "Human",
        "人类是适应力最强、最多才多艺的种族。虽然个体寿命较短，但人类以其雄心壮志、创造力和扩张性而闻名。普通人类在所有属性上获得加值，使其成为真正的万事通。",
        mapOf("strength" to 1, "dexterity" to 1, "constitution" to 1, "intelligence" to 1, "wisdom" to 1, "charisma" to 1),
        AgeRange(18, 80),
        "人类没有特定的阵营倾向，可以走向任何方向。",
        Size.MEDIUM, 30,
        listOf(
            RacialTrait("多才多艺", "所有属性值+1，使人类成为真正的全能者。"),
            RacialTrait("适应力强", "人类能够快速适应各种环境和文化。"),
            RacialTrait("额外语言", "可以说、读、写一种自选语言。")
        ),
        listOf("通用语"), emptyList()
    )

    /**
     * 人类 - 变体人类
     * 存在属性增加、技能和专长三个选择
     *
     * 使用 choiceRequest 表达运行时交互：
     * - variant_human_skill: 1项技能熟练
     * - variant_human_feat: 1个专长选择
     */
    val humanVariant = Race(
        "human_variant", "人类-变体", "Variant Human",
        "变体人类允许更多的自定义选项。",
        emptyMap(), AgeRange(18, 80), "人类没有特定的阵营倾向。", Size.MEDIUM, 30,
        listOf(
            RacialTrait("属性增加", "两项不同属性各+1。",
            ),
            RacialTrait("技能", "获得一项自选技能的熟练。", choiceRequest = ChoiceRequest(
                stepId = "variant_human_skill", label = "选择技能熟练",
                description = "人类变体可选择一项技能获得熟练",
                count = 1, poolType = PoolType.SKILL, priority = 11
            )),
            RacialTrait("专长", "获得一个自选专长。", choiceRequest = ChoiceRequest(
                stepId = "variant_human_feat", label = "选择专长",
                description = "人类变体在1级时获得一个额外专长",
                count = 1, poolType = PoolType.FEAT, priority = 10
            )),
            RacialTrait("语言", "可以说、读、写一种自选语言。")
        ),
        listOf("通用语"), emptyList()
    )

    /**
     * 提夫林
     * 智力+1, 魅力+2
     * 特征：黑暗视觉、地狱抗性（火焰）、地狱遗赠
     */
    val tiefling = Race(
        "tiefling", "提夫林", "Tiefling",
        "提夫林拥有地狱血统，具有独特的地狱魔法和抗性。",
        mapOf("intelligence" to 1, "charisma" to 2), AgeRange(18, 90),
        "提夫林没有特定的阵营倾向，但受到地狱血统的影响。",
        Size.MEDIUM, 30,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("地狱抗性", "对火焰伤害具有抗性。",
                autoGrants = listOf(AutoGrant.Resistance("火焰"))),
            RacialTrait("地狱遗赠", "知晓戏法：奇术。3级时可以施放炼狱叱责(2d10火焰伤害，反应)，5级时可以施放黑暗术。魅力为施法关键属性。这些法术1次/长休。",
                autoGrants = listOf(
                    AutoGrant.Cantrip("奇术"),
                    AutoGrant.Spell("炼狱叱喝", 1),
                    AutoGrant.Spell("黑暗术", 2)
                ))
        ),
        listOf("通用语", "炼狱语"), emptyList()
    )

    /**
     * 兽人
     * 力量+2, 体质+1
     * 特征：黑暗视觉、坚韧、凶猛攻击、狂暴冲锋
     */
    val orc = Race(
        "orc", "兽人", "Orc",
        "兽人是强大的战士，以其坚韧和战斗能力而闻名。",
        mapOf("strength" to 2, "constitution" to 1), AgeRange(12, 80),
        "兽人倾向于混乱和邪恶，但个体可以有不同的道德观念。", Size.MEDIUM, 30,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉。"),
            RacialTrait("坚韧", "生命值降至0时，可以改为降至1（1次/短休或长休）。"),
            RacialTrait("凶猛攻击", "当使用近战武器攻击降至0生命值的生物时，可以额外造成1d12的同类伤害。"),
            RacialTrait("狂暴冲锋", "作为附赠动作，你可以向一个可见的敌对生物移动至多你的速度。这次移动必须通过困难地形且必须结束在目标5尺内。如果你如此做，你本回合的第一次近战武器攻击可以额外造成1d8的伤害。")
        ),
        listOf("通用语", "兽人语"), emptyList()
    )

    /**
     * 哥布林
     * 敏捷+2, 体质+1
     * 特征：黑暗视觉、迅捷逃脱者、狡诈伏击、生存本能、小型体型
     */
    val goblin = Race(
        "goblin", "哥布林", "Goblin",
        "哥布林是小型绿皮生物，以其狡诈和生存能力著称。虽然多数哥布林过着野蛮的部落生活，但有些个体选择融入文明社会，用自己的机敏和狡猾在新世界中寻找机会。",
        mapOf("dexterity" to 2, "constitution" to 1), AgeRange(8, 60),
        "哥布林倾向于混乱，但个体道德观念差异很大。城市中的哥布林往往为了融入社会而表现得更加守序。", Size.SMALL, 30,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉，在微光和黑暗中有特殊视觉能力。"),
            RacialTrait("迅捷逃脱者", "你可以通过脱离动作执行撤离动作。此外，你可以穿过任何更大体型生物的空间。"),
            RacialTrait("狡诈伏击", "当你对一个生物进行攻击检定且该生物的5尺内没有其他该生物的敌对生物时，你可以额外造成1d6伤害。这个特性每回合只能使用一次。"),
            RacialTrait("生存本能", "你可以熟练于生存技能。如果你已经熟练，则你的熟练加值翻倍。"),
            RacialTrait("小型体型", "你的体型为小型。在隐藏时具有优势，但使用重型武器时具有劣势。")
        ),
        listOf("通用语", "地精语"), emptyList()
    )

    /**
     * 狗头人
     * 力量+2, 敏捷+1
     * 特征：黑暗视觉、狂暴咬噬、狩猎天性、恐惧嚎叫、快速移动
     */
    val gnoll = Race(
        "gnoll", "狗头人", "Gnoll",
        "狗头人是具有犬类特征的类人生物，天生就是猎手。虽然狗头人群体常与暴力和掠夺联系在一起，但独立的狗头人个体可能会寻求控制内心的野性，在文明世界中寻找属于自己的位置。",
        mapOf("strength" to 2, "dexterity" to 1), AgeRange(8, 50), "狗头人倾向于混乱，通常与邪恶势力有联系，但个体可以有不同的道德观念。", Size.MEDIUM, 35,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉，在微光和黑暗中有特殊视觉能力。"),
            RacialTrait("狂暴咬噬", "你的牙齿是天生武器，可以用来进行徒手攻击，造成1d6+力量调整值的穿刺伤害。当你用此攻击降至0生命值的生物时，可以额外进行一次啃咬攻击作为附赠动作。"),
            RacialTrait("狩猎天性", "你可以熟练于察觉和生存技能。如果你已经熟练，则你的熟练加值翻倍。"),
            RacialTrait("恐惧嚎叫", "你可以使用动作发出令人毛骨悚然的嚎叫。30尺内你能看到的每个敌对生物必须进行感知豁免（DC=8+熟练加值+魅力调整值），失败则陷入恐惧直到你的下一回合结束。这个特性每长休一次。"),
            RacialTrait("快速移动", "你的基础移动速度为35尺。")
        ),
        listOf("通用语", "狗头人语"), emptyList()
    )

    /**
     * 熊地精
     * 力量+2, 敏捷+1
     * 特征：黑暗视觉、长臂、恐怖伏击、潜行专家、强力身躯
     */
    val bugbear = Race(
        "bugbear", "熊地精", "Bugbear",
        "熊地精是体型庞大、毛发浓密的地精类生物，以力量和潜行的奇特组合而闻名。他们虽然外表凶猛，但有些个体选择离开部落，在文明社会中寻找自己的道路。",
        mapOf("strength" to 2, "dexterity" to 1), AgeRange(16, 80), "熊地精倾向于混乱和邪恶，但个体可以有不同的道德观念。", Size.MEDIUM, 30,
        listOf(
            RacialTrait("黑暗视觉", "60尺黑暗视觉，在微光和黑暗中有特殊视觉能力。"),
            RacialTrait("长臂", "当你进行近战攻击时，你的触及范围比正常增加5尺。"),
            RacialTrait("恐怖伏击", "如果你在战斗的第一轮中命中一个尚未行动的生物，该攻击额外造成2d6伤害。"),
            RacialTrait("潜行专家", "你体型庞大却出人意料地安静。你可以熟练于潜行技能。如果你已经熟练，则你的熟练加值翻倍。"),
            RacialTrait("强力身躯", "在确定你的携带能力和可推动、拖动、举起的重量时，你被视为大一号的体型。")
        ),
        listOf("通用语", "地精语"), emptyList()
    )

    /**
     * 史莱姆
     * 体质+2, 敏捷+1
     * 特征：凝胶体质、黑暗视觉、拟态变形、强酸分泌、超自然韧性、天生护甲
     */
    val slime = Race(
        "slime", "史莱姆", "Slime",
        "史莱姆是一种由半透明凝胶构成的奇特生物，拥有独特的变形体质。虽然多数软泥怪是地牢中的简单捕食者，但有些个体进化出了智慧和自我意识，试图在文明世界中找到自己的位置。他们能够改变自己的形态，对物理攻击有天然的适应力。", mapOf("constitution" to 2, "dexterity" to 1), AgeRange(5, 100), "史莱姆倾向于中立，他们以生存和适应为首要目标。", Size.MEDIUM, 25, listOf(RacialTrait("凝胶体质", "你由半透明凝胶构成，被重击时只受到额外1个伤害骰的伤害（而非通常的2个）。此外，你可以挤过只有1寸宽的空间而不受惩罚。"), RacialTrait("黑暗视觉", "60尺黑暗视觉，在微光和黑暗中有特殊视觉能力。"), RacialTrait("拟态变形", "你可以使用动作改变你的身体形态，模拟一个体型与你相同或更小的类人生物的外观，或变成一团无定形的凝胶。你的装备不会被变形影响。你可以保持这个形态直到你使用动作解除、陷入昏迷或死亡。"), RacialTrait("强酸分泌", "你每回合一次，当你用天生武器或徒手攻击命中一个生物时，可以额外造成1d4强酸伤害。"), RacialTrait("超自然韧性", "当你生命值降至0但未被直接杀死时，你可以进行一次体质豁免（DC=10或受到的伤害的一半，取较高值），成功则改为降至1点生命值。此特性每长休可用一次。"), RacialTrait("天生护甲", "当你不穿护甲时，你的AC等于13+你的敏捷调整值。")), listOf("通用语"), emptyList())

    /**
     * All available races
     */
    val allRaces: List<Race> by lazy {
        // The list is built by lazy on its first read, after every race property already exists,
        // and it is then reused. Kotlin's default lazy mode is synchronized. The order is the
        // search order for both lookups: "drow" is found as the 16th entry, after eleven
        // dragonborn, two dwarf and two other elf entries. getRaceByName compares the Chinese name
        // exactly and the English name ignoring case, so "high elf" returns highElf. A null result
        // means no entry matched.
        listOf(
            // Dragonborn (龙裔)
            dragonborn, dragonbornBlack, dragonbornBlue, dragonbornGreen, dragonbornRed, dragonbornWhite,
            dragonbornBrass, dragonbornBronze, dragonbornCopper, dragonbornSilver, dragonbornGold,
            // Dwarf (矮人)
            hillDwarf, mountainDwarf,
            // Elf (精灵)
            highElf, woodElf, drow,
            // Gnome (侏儒)
            forestGnome, rockGnome,
            // Halfling (半身人)
            lightfootHalfling, stoutHalfling,
            // Mixed (杂种)
            halfElf, halfOrc,
            // Human (人类)
            human, humanVariant,
            // Other (其他)
            tiefling,
            // Monster races (怪物种族)
            orc, goblin, gnoll, bugbear,
            // Exotic (异类)
            slime
        )
    }

    /**
     * Get race by ID
     */
    fun getRaceById(id: String): Race? = allRaces.find { it.id == id }

    /**
     * Get race by name
     */
    fun getRaceByName(name: String): Race? = allRaces.find { it.name == name || it.nameEn.equals(name, ignoreCase = true) }

    /**
     * Get recommended classes for a race
     */
    fun getRecommendedClasses(raceId: String): List<String> {
        // Only the ids listed as branches get a tailored list. Every other string falls to else
        // and gets three default classes, including "human", each "dragonborn_<colour>" id and any
        // unknown id. For example, "dragonborn_red" returns 战士, 游荡者, 法师, not the "dragonborn"
        // list. The result is therefore never empty. "human_variant" returns a single entry, 任何职业,
        // which is not a class name like the others. Callers that look up each returned string as
        // a class must handle that entry separately.
        return when (raceId) {
            "dragonborn" -> listOf("圣武士", "术士", "吟游诗人", "战士")
            "hill_dwarf" -> listOf("牧师", "德鲁伊", "战士")
            "mountain_dwarf" -> listOf("战士", "圣武士", "野蛮人")
            "high_elf" -> listOf("法师", "游荡者", "战士", "吟游诗人")
            "wood_elf" -> listOf("游侠", "游荡者", "德鲁伊", "武僧")
            "drow" -> listOf("术士", "游荡者", "战士", "吟游诗人")
            "forest_gnome" -> listOf("游荡者", "德鲁伊", "游侠", "法师")
            "rock_gnome" -> listOf("法师", "术士", "吟游诗人", "游荡者")
            "lightfoot_halfling" -> listOf("游荡者", "吟游诗人", "游侠", "术士")
            "stout_halfling" -> listOf("游荡者", "游侠", "战士", "武僧")
            "half_elf" -> listOf("圣武士", "吟游诗人", "术士", "邪术师", "游荡者")
            "half_orc" -> listOf("野蛮人", "战士", "圣武士", "游侠")
            "tiefling" -> listOf("术士", "邪术师", "吟游诗人", "圣武士", "法师")
            "orc" -> listOf("野蛮人", "战士", "圣武士", "游侠")
            "goblin" -> listOf("游荡者", "游侠", "战士", "德鲁伊")
            "gnoll" -> listOf("野蛮人", "游侠", "战士", "游荡者")
            "bugbear" -> listOf("游荡者", "战士", "野蛮人", "游侠")
            "slime" -> listOf("野蛮人", "武僧", "游荡者", "术士")
            "human_variant" -> listOf("任何职业")
            else -> listOf("战士", "游荡者", "法师")
        }
    }
}
