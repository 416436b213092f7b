package com.galderen.ai.dnd.data

object ClassData {
    /**
     * Each lateinit class must be set before any lookup here.
     */
    lateinit var barbarian: CharacterClass

    lateinit var bard: CharacterClass

    lateinit var cleric: CharacterClass

    lateinit var druid: CharacterClass

    lateinit var fighter: CharacterClass

    lateinit var monk: CharacterClass

    lateinit var paladin: CharacterClass

    lateinit var ranger: CharacterClass

    lateinit var rogue: CharacterClass

    lateinit var sorcerer: CharacterClass

    lateinit var warlock: CharacterClass

    lateinit var wizard: CharacterClass

    /**
     * Built on first read, so every class above must be assigned first or this throws; later
     * reassignments are not reflected in the list.
     */
    val allClasses: List<CharacterClass> by lazy {
        listOf(barbarian, bard, cleric, druid, fighter, monk, paladin, ranger, rogue, sorcerer, warlock, wizard)
    }

    fun getClassById(id: String): CharacterClass? {
        // Returns null when no class has this id.
        return allClasses.find { it.id == id }
    }

    // Matches the localized name exactly or the English name case-insensitively
    fun getClassByName(name: String): CharacterClass? {
        return allClasses.find { it.name == name || it.nameEn.equals(name, true) }
    }

    fun getRecommendedRaces(classId: String): List<String> {
        // An unrecognized id falls back to the two-race default, so callers never get an empty
        // list.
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
