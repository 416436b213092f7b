/*
 * Defines a fixed catalog of limited-use class abilities and filters it for a given character.
 * Each ability carries a use count, a recovery trigger, and the class names and minimum level that
 * unlock it. Callers pass a class name and a level to getCoolDownsForClass, which scans
 * allCoolDowns in declaration order. Every field is a read-only val, so a changed use count needs
 * a copy of the definition.
 */
package com.galderen.ai.dnd.data

/**
 * This is a singleton, so allCoolDowns is built once, when the object is first accessed.
 */
object CoolDownAbilityData {

    /**
     * One ability's definition. Every catalog entry starts with currentUses equal to maxUses, both
     * 1. recoverOn is a plain string rather than an enum, so the compiler does not check it
     * against the three values noted beside it. With the defaults, classes is empty, and an entry
     * left that way is never returned by getCoolDownsForClass, because contains never matches.
     */
    data class CoolDownDef(
        val id: String,
        val name: String,
        val maxUses: Int,
        /** Current number of uses remaining. */
        val currentUses: Int,
        val recoverOn: String, // "long_rest" / "short_rest" / "7_days"
        val description: String,
        val uiDescription: String,
        val tags: List<String> = emptyList(),
        val classes: List<String> = emptyList(),
        val levelRequired: Int = 1
    )

    /**
     * Nine entries, kept in the order written here rather than grouped by class or level, and the
     * filter preserves that order. Class names are Chinese display strings, so a lookup must use
     * exactly the same text, for example "法师" to get arcane_recovery. Some classes own several
     * entries: "圣武士" has divine_sense and cleansing_touch, and "吟游诗人" has song_of_rest and
     * countercharm.
     */
    val allCoolDowns = listOf(
        // ============================================================
        // 专属类：追加的刷新技能
        // ============================================================

        // ---- 法师专属 ----
        CoolDownDef(
            id = "arcane_recovery",
            name = "奥术回想",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "short_rest",
            description = "短休时额外恢复「法师等级÷2（向上取整）」MP",
            uiDescription = "在短休时，你可以额外恢复相当于「法师等级÷2（向上取整）」的 MP。这代表法师在休整时重新研读法术书恢复法力。",
            tags = listOf("恢复 MP", "短休", "职业特性"),
            classes = listOf("法师"),
            levelRequired = 1
        ),

        // ---- 德鲁伊专属 ----
        CoolDownDef(
            id = "natural_recovery",
            name = "自然恢复",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "short_rest",
            description = "短休时额外恢复「德鲁伊等级÷2（向上取整）」MP",
            uiDescription = "在短休时，你可以额外恢复相当于「德鲁伊等级÷2（向上取整）」的 MP。德鲁伊通过与自然连接，快速重新汲取魔力。",
            tags = listOf("恢复 MP", "短休", "自然", "职业特性"),
            classes = listOf("德鲁伊"),
            levelRequired = 2
        ),

        // ---- 圣武士专属 ----
        CoolDownDef(
            id = "divine_sense",
            name = "神圣感知",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "long_rest",
            description = "感知 18 米范围内天界/邪魔/不死生物的存在",
            uiDescription = "你感知 18 米范围内是否存在天界生物、邪魔或不死生物，以及被神祇祝福或被邪恶侵染的地点。不能探测隐藏在厚墙、石门、30 厘米以上金属后的目标。",
            tags = listOf("侦测", "神圣", "职业特性"),
            classes = listOf("圣武士"),
            levelRequired = 1
        ),

        // ---- 战士专属 ----
        CoolDownDef(
            id = "indomitable",
            name = "不屈",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "long_rest",
            description = "重掷一次失败的抵抗判定",
            uiDescription = "你投出一个失败的抵抗判定后，可以选择重掷一次，使用新结果。即使新结果更差也必须接受。是战士在关键抵抗失败时的保命能力。",
            tags = listOf("重掷", "豁免", "职业特性"),
            classes = listOf("战士"),
            levelRequired = 9
        ),

        // ---- 圣武士专属 ----
        CoolDownDef(
            id = "cleansing_touch",
            name = "净化之触",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "long_rest",
            description = "以触碰结束一个影响生物的法术效果",
            uiDescription = "通过触碰一个生物，你可以强行结束一个影响该生物的法术效果（包括诅咒、魅惑、麻痹、变形等多种负面状态）。",
            tags = listOf("净化", "驱散", "职业特性"),
            classes = listOf("圣武士"),
            levelRequired = 14
        ),

        // ---- 吟游诗人专属 ----
        CoolDownDef(
            id = "song_of_rest",
            name = "休憩曲",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "short_rest",
            description = "短休时队友额外恢复 1d6 生命值",
            uiDescription = "在短休时，你用乐器演奏舒缓和悠扬的音乐，所有听到你的曲子的队友额外恢复 1~6 点生命值。",
            tags = listOf("治疗", "音乐", "短休", "职业特性"),
            classes = listOf("吟游诗人"),
            levelRequired = 2
        ),

        // ---- 邪术师专属 ----
        CoolDownDef(
            id = "eldritch_master",
            name = "秘法回想",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "long_rest",
            description = "冥想 1 分钟，恢复所有 MP",
            uiDescription = "经过 1 分钟的冥想，你向你的宗主请求恢复魔法力量，恢复你所有的 MP（恢复到满值）。只能在战斗中处于安全环境或战斗结束后使用。",
            tags = listOf("恢复 MP", "长休", "职业特性"),
            classes = listOf("邪术师"),
            levelRequired = 20
        ),

        // ---- 吟游诗人专属 ----
        CoolDownDef(
            id = "countercharm",
            name = "反迷惑",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "long_rest",
            description = "表演使队友对抗魅惑、恐慌的抵抗获得优势",
            uiDescription = "经过表演，你和所有 9 米范围内能听到你演奏的队友对抗魅惑、恐慌等心智控制的抵抗判定获得优势。持续到你表演结束。",
            tags = listOf("防护", "心智", "表演", "职业特性"),
            classes = listOf("吟游诗人"),
            levelRequired = 6
        ),

        // ---- 牧师专属 ----
        CoolDownDef(
            id = "divine_intervention",
            name = "神圣干预",
            maxUses = 1,
            currentUses = 1,
            recoverOn = "7_days",
            description = "祈求神祇直接干预，百分骰 ≤ 牧师等级则成功",
            uiDescription = "你祈求神祇直接干预现实世界。掷一个百分骰，如果点数 ≤ 你的牧师等级，神祇回应你（DM 决定具体效果）。每 7 天只能使用一次，无论成功与否。",
            tags = listOf("神迹", "终极", "职业特性"),
            classes = listOf("牧师"),
            levelRequired = 10
        )
    )

    /**
     * Returns cool-down definitions available to the given [className] and [level].
     *
     * A cool-down is included only when ALL of the following are true:
     *  - [CoolDownDef.classes] contains the given class name
     *  - the character's [level] is >= [CoolDownDef.levelRequired]
     */
    fun getCoolDownsForClass(className: String, level: Int): List<CoolDownDef> {
        // Class matching is exact and case-sensitive on the whole string, and the level check is
        // inclusive. For example, "圣武士" at level 14 yields divine_sense (level 1) and
        // cleansing_touch (level 14), while level 13 yields only divine_sense. An unknown class,
        // or level 0, gives an empty list rather than null.
        return allCoolDowns.filter { def ->
            // 1. 检查 className 是否在当前的 classes 标签中
            def.classes.contains(className) &&
                    // 2. 检查角色扮演的等级是否≥该能力设定的解锁等级
                    level >= def.levelRequired
        }
    }
}
