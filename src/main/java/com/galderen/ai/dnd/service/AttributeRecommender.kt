/*
 * Suggests and checks point-buy ability scores for a character, then applies race bonuses to them.
 * Class name lookups pick which abilities get 15, 14 or 10. Lookups by race add bonuses to those
 * scores. Every pick starts from all six abilities at 8 and a 27-point budget. Cost checks use the
 * table of 8 to 15 costs, and text helpers turn ability keys into display names for summaries.
 */
package com.galderen.ai.dnd.service

object AttributeRecommender {

    const val POINT_BUY_BUDGET = 27

    /**
     * Cost of each score from a base of 8; a step to 14 or 15 costs 2 points rather than 1, so a
     * 15 costs 9 of the 27 points.
     */
    private val abilityCost = mapOf(
        8 to 0, 9 to 1, 10 to 2, 11 to 3, 12 to 4, 13 to 5, 14 to 7, 15 to 9
    )

    /**
     * Bonuses keyed by race name; a race with an empty map gets nothing here and relies on the
     * custom bonuses passed to applyRacialBonuses.
     */
    private val racialBonuses = mapOf(
        "龙裔" to mapOf("strength" to 2, "charisma" to 1),
        "矮人-丘陵" to mapOf("constitution" to 2, "wisdom" to 1),
        "矮人-山地" to mapOf("constitution" to 2, "strength" to 2),
        "精灵-高等" to mapOf("dexterity" to 2, "intelligence" to 1),
        "精灵-木" to mapOf("dexterity" to 2, "wisdom" to 1),
        "精灵-卓尔" to mapOf("dexterity" to 2, "charisma" to 1),
        "侏儒-森林" to mapOf("intelligence" to 2, "dexterity" to 1),
        "侏儒-岩" to mapOf("intelligence" to 2, "constitution" to 1),
        "半身人-轻足" to mapOf("dexterity" to 2, "charisma" to 1),
        "半身人-强心" to mapOf("dexterity" to 2, "constitution" to 1),
        "半精灵" to mapOf("charisma" to 2),
        "半兽人" to mapOf("strength" to 2, "constitution" to 1),
        "人类-标准" to mapOf("strength" to 1, "dexterity" to 1, "constitution" to 1, "intelligence" to 1, "wisdom" to 1, "charisma" to 1),
        "人类-变体" to emptyMap<String, Int>(),
        "提夫林" to mapOf("intelligence" to 1, "charisma" to 2),
        "兽人" to mapOf("strength" to 2, "constitution" to 1)
    )

    /**
     * First two abilities per class, in order; both are set to 15 by recommendAttributes.
     */
    private val classPrimaryStats = mapOf(
        "野蛮人" to listOf("strength", "constitution"),
        "吟游诗人" to listOf("charisma", "dexterity"),
        "牧师" to listOf("wisdom", "constitution"),
        "德鲁伊" to listOf("wisdom", "constitution"),
        "战士" to listOf("strength", "constitution"),
        "武僧" to listOf("dexterity", "wisdom"),
        "圣武士" to listOf("strength", "charisma"),
        "游侠" to listOf("dexterity", "wisdom"),
        "游荡者" to listOf("dexterity", "charisma"),
        "术士" to listOf("charisma", "constitution"),
        "邪术师" to listOf("charisma", "dexterity"),
        "法师" to listOf("intelligence", "constitution")
    )

    /**
     * One ability per class given 14 when it is not already a primary.
     */
    private val classSecondaryStats = mapOf(
        "野蛮人" to "dexterity",
        "吟游诗人" to "constitution",
        "牧师" to "dexterity",
        "德鲁伊" to "dexterity",
        "战士" to "dexterity",
        "武僧" to "constitution",
        "圣武士" to "constitution",
        "游侠" to "constitution",
        "游荡者" to "constitution",
        "术士" to "dexterity",
        "邪术师" to "constitution",
        "法师" to "dexterity"
    )

    /**
     * Raises up to the first two listed abilities to 15 and, if points remain, constitution to 12.
     * Example: ["strength","dexterity"] leaves 27-18=9, so constitution becomes 12. Any key given
     * is set, even one outside the six.
     */
    fun recommendPointBuy(primaryAbilities: List<String>): Map<String, Int> {
        val scores = mutableMapOf(
            "strength" to 8, "dexterity" to 8, "constitution" to 8,
            "intelligence" to 8, "wisdom" to 8, "charisma" to 8
        )
        var budget = POINT_BUY_BUDGET

        if (primaryAbilities.isNotEmpty()) {
            scores[primaryAbilities[0]] = 15
            budget -= 9
        }
        if (primaryAbilities.size > 1) {
            scores[primaryAbilities[1]] = 15
            budget -= 9
        }

        val con = scores["constitution"]
        // Only applies while constitution is still 8, so a constitution chosen as primary keeps
        // its 15.
        if (con != null && con == 8 && budget >= 4) {
            scores["constitution"] = 12
        }

        return scores
    }

    /**
     * Spends the whole budget for a known class: 15+15 costs 18, a 14 costs 7 and a 10 costs 2,
     * total 27. Example: 法师 gives intelligence 15, constitution 15, dexterity 14, wisdom 10.
     */
    fun recommendAttributes(race: String, characterClass: String): AttributeRecommendation {
        // Unknown classes fall back to strength and constitution primaries with dexterity
        // secondary.
        val primaryStats = classPrimaryStats[characterClass] ?: listOf("strength", "constitution")
        val secondaryStats = classSecondaryStats[characterClass] ?: "dexterity"

        val scores = mutableMapOf(
            "strength" to 8, "dexterity" to 8, "constitution" to 8,
            "intelligence" to 8, "wisdom" to 8, "charisma" to 8
        )
        var remaining = POINT_BUY_BUDGET

        scores[primaryStats[0]] = 15
        remaining -= 9

        if (primaryStats.size > 1) {
            scores[primaryStats[1]] = 15
            remaining -= 9
        }

        // Skipped when the secondary is also a primary, so a 15 is never lowered to 14.
        if (remaining >= 7 && !primaryStats.contains(secondaryStats)) {
            scores[secondaryStats] = 14
            remaining -= 7
        }

        // The order of this list decides which leftover ability gets the 10; filtering out
        // primaries and the secondary leaves intelligence first for strength-based classes.
        val otherStats = listOf("intelligence", "dexterity", "wisdom", "charisma", "strength", "constitution")
            .filter { it !in primaryStats && it != secondaryStats }
        if (remaining >= 2 && otherStats.isNotEmpty()) {
            scores[otherStats[0]] = 10
            remaining -= 2
        }

        val finalScores = AbilityScores(
            strength = scores["strength"] ?: 8,
            dexterity = scores["dexterity"] ?: 8,
            constitution = scores["constitution"] ?: 8,
            intelligence = scores["intelligence"] ?: 8,
            wisdom = scores["wisdom"] ?: 8,
            charisma = scores["charisma"] ?: 8
        )

        return AttributeRecommendation(
            baseScores = finalScores,
            pointsUsed = POINT_BUY_BUDGET - remaining,
            pointsRemaining = remaining,
            explanation = generateExplanation(primaryStats, secondaryStats, scores)
        )
    }

    fun calculateCost(score: Int): Int {
        // Throws for any score outside 8 to 15, since only those have a cost entry.
        return abilityCost[score] ?: throw IllegalArgumentException("属性值必须在8-15之间")
    }

    fun calculateTotalCost(scores: AbilityScores): Int {
        return listOf(
            scores.strength, scores.dexterity, scores.constitution,
            scores.intelligence, scores.wisdom, scores.charisma
        ).sumOf { calculateCost(it) }
    }

    fun isValidDistribution(scores: AbilityScores): Boolean {
        val values = listOf(
            scores.strength, scores.dexterity, scores.constitution,
            scores.intelligence, scores.wisdom, scores.charisma
        )
        if (values.any { it !in 8..15 }) return false
        // The range check runs first, so calculateTotalCost is never reached with a score that
        // would throw.
        return calculateTotalCost(scores) <= POINT_BUY_BUDGET
    }

    fun applyRacialBonuses(
        baseScores: AbilityScores,
        race: String,
        customBonuses: Map<String, Int> = emptyMap()
    ): FinalAbilityScores {
        // Copied so putAll does not change the shared table; a custom entry replaces, not adds to,
        // the race bonus for the same ability.
        val bonuses = (racialBonuses[race] ?: emptyMap()).toMutableMap()
        bonuses.putAll(customBonuses)

        return FinalAbilityScores(
            strength = (baseScores.strength + (bonuses["strength"] ?: 0)).coerceAtMost(20),
            dexterity = (baseScores.dexterity + (bonuses["dexterity"] ?: 0)).coerceAtMost(20),
            constitution = (baseScores.constitution + (bonuses["constitution"] ?: 0)).coerceAtMost(20),
            intelligence = (baseScores.intelligence + (bonuses["intelligence"] ?: 0)).coerceAtMost(20),
            wisdom = (baseScores.wisdom + (bonuses["wisdom"] ?: 0)).coerceAtMost(20),
            charisma = (baseScores.charisma + (bonuses["charisma"] ?: 0)).coerceAtMost(20),
            racialBonuses = bonuses
        )
    }

    /**
     * Hand-written text kept apart from racialBonuses, so a change to one must be copied to the
     * other; unknown races get the default text.
     */
    fun getRacialBonusDescription(race: String): String {
        return when (race) {
            "龙裔" -> "力量+2, 魅力+1"
            "矮人-丘陵" -> "体质+2, 感知+1"
            "矮人-山地" -> "体质+2, 力量+2"
            "精灵-高等" -> "敏捷+2, 智力+1"
            "精灵-木" -> "敏捷+2, 感知+1"
            "精灵-卓尔" -> "敏捷+2, 魅力+1"
            "侏儒-森林" -> "智力+2, 敏捷+1"
            "侏儒-岩" -> "智力+2, 体质+1"
            "半身人-轻足" -> "敏捷+2, 魅力+1"
            "半身人-强心" -> "敏捷+2, 体质+1"
            "半精灵" -> "魅力+2, 另两项+1（自选）"
            "半兽人" -> "力量+2, 体质+1"
            "人类-标准" -> "全属性+1"
            "人类-变体" -> "两项+1（自选）, 额外专长"
            "提夫林" -> "智力+1, 魅力+2"
            "兽人" -> "力量+2, 体质+1"
            else -> "无特殊加成"
        }
    }

    fun getAttributePriority(characterClass: String): String {
        // The fallbacks are already display names, which translateAbility passes through
        // unchanged.
        val primary = classPrimaryStats[characterClass] ?: listOf("力量", "体质")
        val secondary = classSecondaryStats[characterClass] ?: "敏捷"
        return "优先：${primary.map { translateAbility(it) }.joinToString(", ")} | 次要：${translateAbility(secondary)}"
    }

    private fun generateExplanation(
        primaryStats: List<String>,
        secondaryStats: String,
        scores: Map<String, Int>
    ): String {
        // Shows each listed ability with its score from the map built in recommendAttributes.
        return "主要属性：${primaryStats.map { "${translateAbility(it)}${scores[it]}" }.joinToString(", ")} | " +
               "次要属性：${translateAbility(secondaryStats)}${scores[secondaryStats]}"
    }

    /**
     * Unknown keys are returned as given rather than failing.
     */
    private fun translateAbility(ability: String): String {
        return when (ability) {
            "strength" -> "力量"
            "dexterity" -> "敏捷"
            "constitution" -> "体质"
            "intelligence" -> "智力"
            "wisdom" -> "感知"
            "charisma" -> "魅力"
            else -> ability
        }
    }
}
