/*
 * Holds a fixed catalogue of 28 physical skills as read-only lists of GameSkill built once when
 * the object is first used: 9 generic, 5 ranged and 14 class skills. Every entry has type
 * PHYSICAL, and its timing in castTime is plain text rather than a coded value. Only the class
 * list sets classes, and each of those entries names one class. Costs follow one pattern: 0 for
 * the two basic attacks, 2 for multi_shot and rapid_shot, and 1 for all the others.
 * allPhysicalSkills joins the three lists into one new list, in the order generic, ranged, class.
 */
package com.galderen.ai.dnd.data

/**
 * The properties of this object are initialized top to bottom on first access, so
 * allPhysicalSkills must stay below the three lists it concatenates. If it were moved above them,
 * it would read them before they are set, and the object's initialization would fail. The +
 * concatenation does not deduplicate, so a repeated id in any list would appear twice in
 * allPhysicalSkills. All 28 ids are distinct as written, and the 9 + 5 + 14 entries give a
 * combined size of 28. Adding a skill means putting it in the right sub-list and updating the
 * count in that list's doc comment.
 */
object PhysicalSkillData {

    /** 9 universal physical skills available to all characters. */
    val genericSkills: List<GameSkill> = listOf(
        // 1. basic_attack
        GameSkill(
            id = "basic_attack",
            name = "普通攻击（近战）",
            type = SkillType.PHYSICAL,
            cost = 0,
            castTime = "1行动",
            uiDescription = "使用装备的近战武器进行一次基础攻击",
            description = "使用你装备的近战武器进行一次基础攻击。伤害取决于武器类型：长剑 1~8，巨剑 2~12，匕首 1~4，等。命中率取决于你的力量和武器熟练度。",
            tags = listOf("近战", "基础", "单体")
        ),
        // 2. basic_ranged
        GameSkill(
            id = "basic_ranged",
            name = "普通射击",
            type = SkillType.PHYSICAL,
            cost = 0,
            castTime = "1行动",
            uiDescription = "使用装备的弓弩进行一次基础远程射击",
            description = "使用你装备的弓、弩或投掷武器进行一次基础远程攻击。伤害取决于武器类型：长弓 1~8，轻弩 1~8，等。命中率取决于你的敏捷和武器熟练度。",
            tags = listOf("远程", "基础", "单体")
        ),
        // 3. power_strike
        GameSkill(
            id = "power_strike",
            name = "全力一击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "放弃精准换取威力最大化，伤害显著提升但命中率降低",
            description = "你用尽全身力量挥出一击，放弃精准换取威力最大化。此次攻击伤害显著提升（约增加 50%），但命中率大幅降低。适合对付大型或行动迟缓的敌人。",
            tags = listOf("近战", "高伤害", "命中降低", "单体")
        ),
        // 4. dodge
        GameSkill(
            id = "dodge",
            name = "闪避",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "本回合护甲值提高 2 点，借机攻击获得劣势",
            description = "你专注于防守，脚步轻盈，随时准备躲避。本回合你的护甲值提高 2 点，并且敌人在你离开他攻击范围时发起的借机攻击获得劣势。适合在被包围时自保。",
            tags = listOf("防御", "护甲", "保命")
        ),
        // 5. shove
        GameSkill(
            id = "shove",
            name = "冲撞",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "用肩部或盾牌猛撞目标，力量对抗成功后推开 3 米",
            description = "你用肩部或盾牌猛撞目标，进行一次力量对抗。如果你获胜，目标被向后推开 3 米。把敌人撞下悬崖、撞进陷阱非常有效。",
            tags = listOf("近战", "击退", "控制", "单体")
        ),
        // 6. disarm
        GameSkill(
            id = "disarm",
            name = "缴械",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "精准击打目标持械手臂，使其武器掉落",
            description = "你用武器精准击打目标持械的手臂或手腕，尝试将其武器击落。命中后目标进行力量抵抗，失败则它手中的武器掉落在地上。",
            tags = listOf("近战", "缴械", "控制", "单体")
        ),
        // 7. sunder_armor
        GameSkill(
            id = "sunder_armor",
            name = "破甲",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "瞄准护甲薄弱部位，命中后目标护甲-2 持续 2 轮",
            description = "你瞄准目标护甲的连接处或薄弱部位破坏其防御。命中后目标的护甲值降低 2 点，持续 2 轮。对于穿着重甲的敌人特别有效。",
            tags = listOf("近战", "破防", "减护甲", "单体")
        ),
        // 8. cover_ally
        GameSkill(
            id = "cover_ally",
            name = "掩护",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "本回合敌人对指定队友的攻击获得劣势",
            description = "你挡在队友面前或替队友吸引敌人注意力。选择一名队友，敌人本回合对该队友的所有攻击获得劣势（命中率降低）。特别适合保护残血的队友或正在施法的法师。",
            tags = listOf("防御", "辅助", "掩护", "单体")
        ),
        // 9. first_aid
        GameSkill(
            id = "first_aid",
            name = "急救",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "稳定濒死队友或为活着的队友恢复 1~4 点生命值",
            description = "你迅速为一名濒死（生命值降到 0 点）的队友进行急救包扎，使其不再继续死亡。或者你也可以为一名活着的队友恢复 1~4 点生命值。关键时刻可以防止队友彻底死亡。",
            tags = listOf("治疗", "急救", "单体")
        ),
    )

    /** 5 physical skills for ranged specialists. */
    val rangedSkills: List<GameSkill> = listOf(
        // 1. aimed_shot
        GameSkill(
            id = "aimed_shot",
            name = "精准射击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "屏息瞄准，本回合远程攻击获得命中优势",
            description = "你屏息凝神，拉弓绷弦，仔细瞄准目标的致命要害。本回合你的下一次远程攻击获得命中优势（相当于瞄准镜效果）。对付高护甲或躲藏在掩体后的敌人特别有用。",
            tags = listOf("远程", "精准", "优势", "单体")
        ),
        // 2. multi_shot
        GameSkill(
            id = "multi_shot",
            name = "多重射击",
            type = SkillType.PHYSICAL,
            cost = 2,
            castTime = "1行动",
            uiDescription = "快速射出两支箭分别攻击两个不同目标",
            description = "你快速从箭袋中取出两支箭，连续射出两次射击，分别瞄准两个不同目标。每一箭的伤害与普通射击相同。适合在敌人一群出现时快速清场。",
            tags = listOf("远程", "多目标", "速射")
        ),
        // 3. armor_piercing_shot
        GameSkill(
            id = "armor_piercing_shot",
            name = "穿甲箭",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "射出穿透力极强的重箭，忽略目标 5 点护甲值",
            description = "你用臂力绷紧弓弦，射出一支穿透力极强的重箭。本回合你的下一次远程攻击忽略目标 5 点护甲值。对穿着重甲的敌人特别有效。",
            tags = listOf("远程", "破甲", "穿透", "单体")
        ),
        // 4. hamstring_shot
        GameSkill(
            id = "hamstring_shot",
            name = "绊足射击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1行动",
            uiDescription = "瞄准腿部射击，命中后目标移动速度减半",
            description = "你瞄准目标的腿部射击。命中后目标进行敏捷抵抗，失败则腿部受伤，移动速度减半，持续到你的下回合结束。适合风筝敌人。",
            tags = listOf("远程", "减速", "控制", "单体")
        ),
        // 5. rapid_shot
        GameSkill(
            id = "rapid_shot",
            name = "速射",
            type = SkillType.PHYSICAL,
            cost = 2,
            castTime = "1附赠动作",
            uiDescription = "快速搭箭拉弓，本回合额外一次远程攻击",
            description = "你以极快的手法搭箭拉弓，在本回合额外射出一次远程攻击。这次攻击和你的正常远程射击独立计算伤害。消耗附赠动作，不影响你本回合的正常远程射击。",
            tags = listOf("远程", "额外攻击", "速攻", "附赠")
        ),
    )

    /** 14 class-specific physical skills. */
    val classSkills: List<GameSkill> = listOf(
        // 1. rage (野蛮人)
        GameSkill(
            id = "rage",
            name = "狂暴",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1附赠动作",
            uiDescription = "进入狂怒状态，持续至多 1 分钟。获得物理抗性、伤害+2，但不能施法和维持专注。",
            description = "野蛮人进入狂怒状态，持续至多 1 分钟。狂暴期间获得：力量检定和抵抗优势，近战攻击伤害+2，钝击穿刺挥砍伤害抗性，但是不能施法和维持专注。",
            tags = listOf("增益", "抗性", "伤害提升", "职业特性"),
            classes = listOf("野蛮人")
        ),
        // 2. flurry_of_blows (武僧)
        GameSkill(
            id = "flurry_of_blows",
            name = "疾风连击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1附赠动作",
            uiDescription = "消耗 1 SP，在普通攻击后追加两次徒手攻击",
            description = "在你的普通攻击动作之后，你可以消耗 1 SP，用附赠动作再进行两次徒手攻击。武僧的连击可以快速积累伤害，瞬间打残敌人。",
            tags = listOf("连击", "徒手", "多攻击", "职业特性"),
            classes = listOf("武僧")
        ),
        // 3. stunning_strike (武僧)
        GameSkill(
            id = "stunning_strike",
            name = "震慑拳",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "徒手命中后触发",
            uiDescription = "徒手命中时消耗 1 SP，目标进行体质抵抗，失败则被震慑一回合",
            description = "当你徒手命中敌人时，你可以消耗 1 SP，将内力灌注击中，震击敌人的内脏和神经。目标必须进行体质抵抗，失败则被震慑一回合，动弹不得。",
            tags = listOf("控制", "震慑", "职业特性"),
            classes = listOf("武僧")
        ),
        // 4. deflect_missiles (武僧)
        GameSkill(
            id = "deflect_missiles",
            name = "拨挡飞弹",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1反应",
            uiDescription = "被远程武器命中时消耗 1 SP，减少伤害并可将飞弹拨回",
            description = "当你被远程武器或飞弹攻击命中时，你可以用反应动作消耗 1 SP，用身体和手掌拨挡飞弹，将伤害减少。反应够快的话，即使是箭雨也伤不到你。",
            tags = listOf("防御", "反应", "反制", "职业特性"),
            classes = listOf("武僧")
        ),
        // 5. step_of_the_wind (武僧)
        GameSkill(
            id = "step_of_the_wind",
            name = "遁术",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1附赠动作",
            uiDescription = "消耗 1 SP，获得一次附赠疾走或撤离，跳跃距离翻倍",
            description = "你消耗 1 SP，获得一次附赠的疾走或撤离，同时你的跳跃距离翻倍。在战斗中快速调整位置、追击敌人、脱离包围都非常方便。",
            tags = listOf("移动", "灵活", "附赠", "职业特性"),
            classes = listOf("武僧")
        ),
        // 6. diamond_soul (武僧)
        GameSkill(
            id = "diamond_soul",
            name = "金刚魂",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "需要重掷时触发",
            uiDescription = "消耗 1 SP 重掷一次失败的抵抗判定",
            description = "当你掷出一个失败的抵抗检定，你可以消耗 1 SP 重掷一次，取第二次结果。关键时刻多一次机会。",
            tags = listOf("修正", "重掷", "职业特性"),
            classes = listOf("武僧")
        ),
        // 7. trip_attack (战士)
        GameSkill(
            id = "trip_attack",
            name = "绊摔攻击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "近战武器命中后触发",
            uiDescription = "命中后扫击下盘，目标力量抵抗失败则倒地，附加额外伤害",
            description = "当你用近战武器命中敌人时，消耗 1 SP，对目标进行扫腿绊摔。目标必须进行力量抵抗，失败则倒地，同时附加额外伤害。",
            tags = listOf("近战", "控制", "倒地", "战技"),
            classes = listOf("战士")
        ),
        // 8. disarming_attack (战士)
        GameSkill(
            id = "disarming_attack",
            name = "缴械攻击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "近战武器命中后触发",
            uiDescription = "命中后击打武器握持部位，目标力量抵抗失败则武器掉落，附加额外伤害",
            description = "当你命中敌人，消耗 1 SP，精准击打对方武器握持部位。目标进行力量抵抗，失败则武器被打落。",
            tags = listOf("近战", "缴械", "战技"),
            classes = listOf("战士")
        ),
        // 9. pushing_attack (战士)
        GameSkill(
            id = "pushing_attack",
            name = "推撞攻击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "近战武器命中后触发",
            uiDescription = "命中后借冲击力推开目标 4.5 米，附加额外伤害",
            description = "当你命中敌人，消耗 1 SP，借着武器冲击力将目标向后推开 4.5 米，附加额外伤害。把敌人推下悬崖或撞到障碍物都能造成额外伤害。",
            tags = listOf("近战", "击退", "战技"),
            classes = listOf("战士")
        ),
        // 10. precision_attack (战士)
        GameSkill(
            id = "precision_attack",
            name = "精准攻击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "攻击检定之前触发",
            uiDescription = "攻击前消耗 1 SP，攻击检定获得额外加值",
            description = "当你进行一次近战攻击之前，你消耗 1 SP，攻击检定获得额外加值。当命中很悬的时候，加值能大幅提高命中率。",
            tags = listOf("近战", "命中", "战技"),
            classes = listOf("战士")
        ),
        // 11. riposte (战士)
        GameSkill(
            id = "riposte",
            name = "反击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1反应（敌人未命中你时）",
            uiDescription = "敌人近战未命中时消耗 1 SP 进行反击",
            description = "敌人对你进行一次近战攻击未命中，你可以用反应动作消耗 1 SP，立即对它进行一次近战反击。",
            tags = listOf("反击", "反应", "近战", "战技"),
            classes = listOf("战士")
        ),
        // 12. menacing_attack (战士)
        GameSkill(
            id = "menacing_attack",
            name = "恐吓攻击",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "近战武器命中后触发",
            uiDescription = "命中后发出怒吼，目标感知抵抗失败则恐惧，附加额外伤害",
            description = "当你命中敌人，消耗 1 SP，发出一声怒吼，借着攻击威势恐吓对手。目标进行感知抵抗，失败则陷入对你的恐惧。",
            tags = listOf("近战", "恐惧", "战技"),
            classes = listOf("战士")
        ),
        // 13. second_wind (战士)
        GameSkill(
            id = "second_wind",
            name = "回气",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "1附赠动作",
            uiDescription = "战斗中短暂调息，恢复 1d10+战士等级 生命值",
            description = "战士在激烈战斗中短暂调息，恢复生命值。不需要占用整轮行动，只消耗一个附赠动作。是战士在战斗中自救恢复体力的关键能力。",
            tags = listOf("治疗", "恢复", "附赠", "职业特性"),
            classes = listOf("战士")
        ),
        // 14. action_surge (战士)
        GameSkill(
            id = "action_surge",
            name = "动作如潮",
            type = SkillType.PHYSICAL,
            cost = 1,
            castTime = "你的回合",
            uiDescription = "短暂爆发后本回合额外获得一次完整的行动",
            description = "短暂爆发后，你在本回合额外获得一次完整的行动。你可以进行两次攻击、两次施法、或者一次攻击加一次移动。关键时刻爆发一波带走敌人。",
            tags = listOf("额外行动", "爆发", "职业特性"),
            classes = listOf("战士")
        ),
    )

    /** All physical skills combined. */
    val allPhysicalSkills: List<GameSkill> = genericSkills + rangedSkills + classSkills
}
