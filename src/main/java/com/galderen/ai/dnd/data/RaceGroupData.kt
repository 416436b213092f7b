/*
 * Groups the race variants from RaceData into selectable families and answers lookups in both
 * directions: from a group id to its group, and from a variant id back to the group that lists it.
 * The group list is built on first access and then reused. Both lookups scan it in declaration
 * order and return null when nothing matches.
 */
package com.galderen.ai.dnd.data

/**
 * The only state it holds is the cached group list, so every caller sees the same list instance.
 */
object RaceGroupData {
    /**
     * lazy builds the list once, on the first read, and caches it; its default mode is
     * synchronized, so concurrent first reads still build it only once. RaceData's entries are
     * referenced only at that point.
     */
    val raceGroups: List<RaceGroup> by lazy {
        // There are fourteen groups: six with isSingleRace false, then eight with it true. Human
        // holds a single variant yet is flagged false, so the flag, not the size of subraces,
        // marks single races. Each group refers to the same RaceData entries that AllRacesProvider
        // lists.
        listOf(
            RaceGroup(
                id = "human",
                name = "人类",
                description = "适应性强，多才多艺的种族",
                subraces = listOf(RaceData.human),
                isSingleRace = false
            ),
            RaceGroup(
                id = "elf",
                name = "精灵",
                description = "长寿优雅，精通魔法的古老种族",
                subraces = listOf(
                    RaceData.highElf,
                    RaceData.woodElf,
                    RaceData.drow
                ),
                isSingleRace = false
            ),
            RaceGroup(
                id = "dwarf",
                name = "矮人",
                description = "坚韧耐用，精通锻造的山地种族",
                subraces = listOf(
                    RaceData.hillDwarf,
                    RaceData.mountainDwarf
                ),
                isSingleRace = false
            ),
            RaceGroup(
                id = "halfling",
                name = "半身人",
                description = "小巧灵活，幸运的半身种族",
                subraces = listOf(
                    RaceData.lightfootHalfling,
                    RaceData.stoutHalfling
                ),
                isSingleRace = false
            ),
            RaceGroup(
                id = "gnome",
                name = "侏儒",
                description = "聪明好奇，善于发明的小型种族",
                subraces = listOf(
                    RaceData.forestGnome,
                    RaceData.rockGnome
                ),
                isSingleRace = false
            ),
            RaceGroup(
                id = "dragonborn",
                name = "龙裔",
                description = "龙族后裔，拥有吐息武器。选择后将确定具体龙族祖先。",
                subraces = listOf(
                    RaceData.dragonbornBlack,
                    RaceData.dragonbornBlue,
                    RaceData.dragonbornGreen,
                    RaceData.dragonbornRed,
                    RaceData.dragonbornWhite,
                    RaceData.dragonbornBrass,
                    RaceData.dragonbornBronze,
                    RaceData.dragonbornCopper,
                    RaceData.dragonbornSilver,
                    RaceData.dragonbornGold
                ),
                isSingleRace = false
            ),
            // 以下为单一种族，isSingleRace = true
            RaceGroup(
                id = "half_elf",
                name = "半精灵",
                description = "人类与精灵的混血",
                subraces = listOf(RaceData.halfElf),
                isSingleRace = true
            ),
            RaceGroup(
                id = "half_orc",
                name = "半兽人",
                description = "人类与兽人的混血，强壮勇猛",
                subraces = listOf(RaceData.halfOrc),
                isSingleRace = true
            ),
            RaceGroup(
                id = "tiefling",
                name = "提夫林",
                description = "拥有地狱血统的种族",
                subraces = listOf(RaceData.tiefling),
                isSingleRace = true
            ),
            RaceGroup(
                id = "orc",
                name = "兽人",
                description = "强大的战士种族",
                subraces = listOf(RaceData.orc),
                isSingleRace = true
            ),
            RaceGroup(
                id = "goblin",
                name = "哥布林",
                description = "狡黠的小型怪物，擅长潜行和狡诈战术",
                subraces = listOf(RaceData.goblin),
                isSingleRace = true
            ),
            RaceGroup(
                id = "gnoll",
                name = "狗头人",
                description = "凶残的怪物战士，具有强大的咬噬攻击能力",
                subraces = listOf(RaceData.gnoll),
                isSingleRace = true
            ),
            RaceGroup(
                id = "bugbear",
                name = "熊地精",
                description = "体型庞大的地精表亲，擅长潜行和突袭",
                subraces = listOf(RaceData.bugbear),
                isSingleRace = true
            ),
            RaceGroup(
                id = "slime",
                name = "史莱姆",
                description = "由半透明凝胶构成的奇特生物，拥有变形体质和酸液能力",
                subraces = listOf(RaceData.slime),
                isSingleRace = true
            )
        )
    }

    /**
     * This is an exact, case-sensitive match on ids such as "elf". The fourteen ids are distinct,
     * so at most one group matches, and an unknown id gives null.
     */
    fun getRaceGroupById(id: String): RaceGroup? {
        return raceGroups.find { it.id == id }
    }

    /**
     * Maps a chosen variant back to its family; for example, the id of RaceData.drow yields the
     * "elf" group.
     */
    fun getGroupBySubraceId(subraceId: String): RaceGroup? {
        // Groups are checked in list order, and each one tests all of its subrace ids; the first
        // group that lists the id wins. An id that no group lists gives null.
        return raceGroups.find { group ->
            group.subraces.any { it.id == subraceId }
        }
    }
}
