/*
 * Supplies a flat list of every race variant as a callable: the 28 RaceData entries, the same set
 * RaceGroupData spreads across its groups, with each dragonborn ancestry counted separately.
 */
package com.galderen.ai.dnd.data

/**
 * Because it implements the function type, it can be passed wherever a () -> List<Race> is
 * expected and called as AllRacesProvider().
 */
internal object AllRacesProvider : () -> List<Race> {
    /**
     * listOf builds a new list on every call, in this fixed order: the dragonborn ancestries
     * first, slime last.
     */
    override fun invoke(): List<Race> = listOf(
        RaceData.dragonbornBlack,
        RaceData.dragonbornBlue,
        RaceData.dragonbornGreen,
        RaceData.dragonbornRed,
        RaceData.dragonbornWhite,
        RaceData.dragonbornBrass,
        RaceData.dragonbornBronze,
        RaceData.dragonbornCopper,
        RaceData.dragonbornSilver,
        RaceData.dragonbornGold,
        RaceData.hillDwarf,
        RaceData.mountainDwarf,
        RaceData.highElf,
        RaceData.woodElf,
        RaceData.drow,
        RaceData.forestGnome,
        RaceData.rockGnome,
        RaceData.lightfootHalfling,
        RaceData.stoutHalfling,
        RaceData.halfElf,
        RaceData.halfOrc,
        RaceData.human,
        RaceData.tiefling,
        RaceData.orc,
        RaceData.goblin,
        RaceData.gnoll,
        RaceData.bugbear,
        RaceData.slime
    )
}
