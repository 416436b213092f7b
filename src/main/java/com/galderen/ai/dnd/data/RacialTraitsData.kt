/*
 * Keeps fixed Chinese-language trait tables for nine races, one list per race, and getTraitsByRace
 * selects a list by exact race name. Each list is built once, when the object is first used, and
 * the same instance is returned on every call. The entries use the nested RacialTrait type, which
 * carries an active flag and a free-text usage string. It is a separate type from the
 * package-level RacialTrait with its grant and choice fields, even though the two share a name.
 * Only the dragonborn breath trait sets isActive. The half-orc endurance trait sets uses but
 * leaves isActive false.
 */
package com.galderen.ai.dnd.data

/**
 * 种族特性数据
 */
object RacialTraitsData {

    /**
     * Inside this object the plain name RacialTrait resolves to this nested type. Code elsewhere
     * in the package gets the package-level RacialTrait from that name unless it qualifies this
     * one as RacialTraitsData.RacialTrait or imports it. isActive defaults to false and uses to an
     * empty string, and every trait without a usage limit keeps those defaults. As a data class,
     * two entries with equal fields compare equal. For example, the darkvision entries repeated
     * across the elf, dwarf, gnome and other lists are separate objects but are equal.
     */
    data class RacialTrait(
        val name: String,
        val description: String,
        val isActive: Boolean = false, // 是否是主动技能
        val uses: String = "" // 使用次数描述
    )

    // ============================================================
    // 人类
    // ============================================================

    val humanTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "额外技能",
            description = "获得一项额外技能熟练"
        ),
        RacialTrait(
            name = "多才多艺",
            description = "获得一项额外专长"
        )
    )

    // ============================================================
    // 精灵
    // ============================================================

    val elfTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "黑暗视觉",
            description = "在微光环境下看清60尺"
        ),
        RacialTrait(
            name = "敏锐感官",
            description = "感知检定获得优势"
        ),
        RacialTrait(
            name = "精灵血统",
            description = "对魅惑免疫，魔法无法使你睡眠"
        ),
        RacialTrait(
            name = "瞬息",
            description = "短休时不需要睡眠，只需要4小时冥想"
        )
    )

    // ============================================================
    // 矮人
    // ============================================================

    val dwarfTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "黑暗视觉",
            description = "在微光环境下看清60尺"
        ),
        RacialTrait(
            name = "坚韧",
            description = "对毒素伤害有抗性，体质豁免对毒素有优势"
        ),
        RacialTrait(
            name = "石中精妙",
            description = "历史检定针对石质建筑时获得熟练加值双倍"
        ),
        RacialTrait(
            name = "武器训练",
            description = "熟练使用战斧、手斧、轻型锤和战锤"
        )
    )

    // ============================================================
    // 半身人
    // ============================================================

    val halflingTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "幸运",
            description = "掷出攻击、检定或豁免的1时可以重掷"
        ),
        RacialTrait(
            name = "勇敢",
            description = "恐慌豁免获得优势"
        ),
        RacialTrait(
            name = "半身人灵巧",
            description = "可以穿越任何生物的空间"
        ),
        RacialTrait(
            name = "天生善言",
            description = "可以进行说服或欺瞒而不消耗法术位"
        )
    )

    // ============================================================
    // 龙裔
    // ============================================================

    val dragonbornTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "龙族血统",
            description = "获得基于龙族颜色的龙息武器",
            isActive = true,
            uses = "1次/短休"
        ),
        RacialTrait(
            name = "伤害抗性",
            description = "根据龙族颜色获得伤害抗性"
        ),
        RacialTrait(
            name = "龙族先祖",
            description = "会说、读、写龙语"
        )
    )

    // ============================================================
    // 侏儒
    // ============================================================

    val gnomeTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "黑暗视觉",
            description = "在微光环境下看清60尺"
        ),
        RacialTrait(
            name = "侏狡",
            description = "智力豁免获得优势"
        ),
        RacialTrait(
            name = "自然幻术师",
            description = "知道小型幻术戏法"
        )
    )

    // ============================================================
    // 半精灵
    // ============================================================

    val halfElfTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "黑暗视觉",
            description = "在微光环境下看清60尺"
        ),
        RacialTrait(
            name = "精灵血统",
            description = "对魅惑免疫，魔法无法使你睡眠"
        ),
        RacialTrait(
            name = "多才多艺",
            description = "获得两项额外技能熟练"
        )
    )

    // ============================================================
    // 半兽人
    // ============================================================

    val halfOrcTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "黑暗视觉",
            description = "在微光环境下看清60尺"
        ),
        RacialTrait(
            name = "不屈",
            description = "生命值降到0时可以选择保留1点",
            uses = "1次/长休"
        ),
        RacialTrait(
            name = "野蛮攻击",
            description = "近战武器暴击时额外增加一个伤害骰"
        ),
        RacialTrait(
            name = "凶猛攻击",
            description = "力量检定如果低于力量值，则使用力量值"
        )
    )

    // ============================================================
    // 提夫林
    // ============================================================

    val tieflingTraits: List<RacialTrait> = listOf(
        RacialTrait(
            name = "黑暗视觉",
            description = "在微光环境下看清60尺"
        ),
        RacialTrait(
            name = "火焰抗性",
            description = "对火焰伤害有抗性"
        ),
        RacialTrait(
            name = "炼狱遗产",
            description = "知道奇术戏法，3级知道炼狱叱喝，5级知道黑暗术"
        )
    )

    /**
     * 根据种族名称获取种族特性列表
     */
    fun getTraitsByRace(raceName: String): List<RacialTrait> {
        // Compares the whole string exactly against the nine Chinese race names. Any other input,
        // such as an English name or a name with extra spacing, falls to else and returns an empty
        // list rather than null or an error. Every listed race has at least two traits, so an
        // empty result means the name matched no branch. For example, "半精灵" returns halfElfTraits
        // with three entries, while "半精灵 " with a trailing space returns nothing.
        return when (raceName) {
            "人类" -> humanTraits
            "精灵" -> elfTraits
            "矮人" -> dwarfTraits
            "半身人" -> halflingTraits
            "龙裔" -> dragonbornTraits
            "侏儒" -> gnomeTraits
            "半精灵" -> halfElfTraits
            "半兽人" -> halfOrcTraits
            "提夫林" -> tieflingTraits
            else -> emptyList()
        }
    }
}
