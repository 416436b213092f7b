/*
 * Holds a fixed catalogue of bundled avatar images tagged by race and gender and picks a subset
 * for a requested character. filterByRace narrows the catalogue in stages: exact race plus gender,
 * then race alone, then a per-race list of related races, and finally the whole list, so it always
 * returns a non-empty list. knownFileNames gives the file names as a set for membership checks,
 * and localAssetPath turns a name into an asset URI.
 */
package com.galderen.ai.dnd

object AvatarPresets {
    data class Preset(
        val fileName: String,
        val race: String,
        val gender: String,
        val label: String
    )

    /**
     * Presets with an empty gender, such as every 龙裔 entry, fail any gendered match and are
     * reached only through the race-only steps or a blank gender.
     */
    val allPresets = listOf(
        Preset("人类公主6.png", "人类", "女", "人类 · 公主"),
        Preset("人类女青年3.png", "人类", "女", "人类 · 女青年"),
        Preset("人类女青年4.png", "人类", "女", "人类 · 女青年"),
        Preset("人类女魔法师3.png", "人类", "女", "人类 · 女魔法师"),
        Preset("人类男青年1.png", "人类", "男", "人类 · 男青年"),
        Preset("人类男青年5.png", "人类", "男", "人类 · 男青年"),
        Preset("女精灵2.png", "精灵", "女", "精灵 · 女性"),
        Preset("男精灵2.png", "精灵", "男", "精灵 · 男性"),
        Preset("女暗精灵4.png", "暗精灵", "女", "暗精灵 · 女性"),
        Preset("男暗精灵4.png", "暗精灵", "男", "暗精灵 · 男性"),
        Preset("女矮人5.png", "矮人", "女", "矮人 · 女性"),
        Preset("男矮人4.png", "矮人", "男", "矮人 · 男性"),
        Preset("男侏儒1.png", "侏儒", "男", "侏儒 · 男性"),
        Preset("男侏儒4.png", "侏儒", "男", "侏儒 · 男性"),
        Preset("女侏儒1.png", "侏儒", "女", "侏儒 · 女性"),
        Preset("女侏儒4.png", "侏儒", "女", "侏儒 · 女性"),
        Preset("黑色龙裔2.png", "龙裔", "", "龙裔 · 黑色"),
        Preset("白色龙裔2.png", "龙裔", "", "龙裔 · 白色"),
        Preset("红色龙裔2.png", "龙裔", "", "龙裔 · 红色"),
        Preset("蓝色龙裔2.png", "龙裔", "", "龙裔 · 蓝色"),
        Preset("绿色龙裔2.png", "龙裔", "", "龙裔 · 绿色"),
        Preset("金色龙裔2.png", "龙裔", "", "龙裔 · 金色"),
        Preset("橙色龙裔.png", "龙裔", "", "龙裔 · 橙色"),
        Preset("男兽人5.png", "兽人", "男", "兽人 · 男性"),
        Preset("女兽人3.png", "兽人", "女", "兽人 · 女性"),
        Preset("女性提夫林1.png", "提夫林", "女", "提夫林 · 女性"),
        Preset("男性提夫林1.png", "提夫林", "男", "提夫林 · 男性"),
        Preset("女吸血鬼1.png", "吸血鬼", "女", "吸血鬼 · 女性"),
        Preset("男吸血鬼1.png", "吸血鬼", "男", "吸血鬼 · 男性"),
        Preset("男德鲁伊2.png", "德鲁伊", "男", "德鲁伊 · 男性"),
        Preset("哥布林3.png", "哥布林", "", "哥布林"),
        Preset("史莱姆3.png", "史莱姆", "", "史莱姆"),
        Preset("树妖2.png", "树妖", "", "树妖"),
        Preset("狼人4.png", "狼人", "", "狼人"),
        Preset("牛头怪1.png", "牛头怪", "", "牛头怪"),
        Preset("狗头人4.png", "狗头人", "", "狗头人"),
        Preset("猪人2.png", "猪人", "", "猪人"),
        Preset("食人魔2.png", "食人魔", "", "食人魔"),
        Preset("木乃伊2.png", "木乃伊", "", "木乃伊"),
        Preset("骷髅兵3.png", "骷髅兵", "", "骷髅兵"),
    )

    /**
     * Built once when the object is initialised; knownFileNames returns this same set each time.
     */
    private val fileNameSet: Set<String> = allPresets.map { it.fileName }.toSet()

    fun knownFileNames(): Set<String> = fileNameSet

    /** 预设头像仅从 assets 加载 */
    fun localAssetPath(fileName: String): String = "file:///android_asset/avatars/$fileName"

    /** 根据种族和性别筛选预设头像；匹配不足3个时按种族关系补充 */
    fun filterByRace(race: String, gender: String = ""): List<Preset> {
        val raceKey = race.trim().lowercase()
        // Synonyms collapse to the stored values, so "male" and "男性" both become "男"; other input
        // stays trimmed, and an empty key lets every preset pass.
        val genderKey = when (gender.trim()) {
            "男", "male", "男性" -> "男"
            "女", "female", "女性" -> "女"
            else -> gender.trim()
        }

        fun presetGenderMatches(preset: Preset): Boolean =
            genderKey.isEmpty() || preset.gender == genderKey

        // 1) 精确匹配：种族 + 性别
        val exact = allPresets.filter {
            it.race.lowercase() == raceKey && presetGenderMatches(it)
        }
        // Example: 龙裔 with gender 男 gets no exact hits because those presets have empty gender,
        // then step 2 returns all seven 龙裔 presets.
        if (exact.size >= 3) return exact

        // 2) 仅种族（中性头像如哥布林等不设性别）
        val raceOnly = allPresets.filter { it.race.lowercase() == raceKey }
        if (raceOnly.size >= 3) return raceOnly

        // 3) 种族关系映射：精灵→人类、矮人→人类 等
        for (fallbackRace in getRaceFallbacks(race)) {
            // Here a single hit is enough, and the first related race with presets wins; e.g. 兽人
            // with 男 has one exact and two race-only hits, so it reaches this loop and returns
            // only 男兽人5.png.
            val fk = fallbackRace.lowercase()
            val match = allPresets.filter {
                it.race.lowercase() == fk && presetGenderMatches(it)
            }
            if (match.isNotEmpty()) return match
            val raceFallback = allPresets.filter { it.race.lowercase() == fk }
            if (raceFallback.isNotEmpty()) return raceFallback
        }

        // Reached only when no fallback race has any presets.
        return allPresets
    }

    /**
     * Matches the trimmed but not lowercased name; unlisted races fall back to 人类 alone.
     */
    private fun getRaceFallbacks(race: String): List<String> = when (race.trim()) {
        "兽人" -> listOf("兽人", "人类")
        "神裔" -> listOf("人类", "精灵")
        "魔裔" -> listOf("提夫林", "人类")
        "龙裔" -> listOf("人类")
        "半兽人" -> listOf("兽人", "人类")
        "半精灵" -> listOf("精灵", "人类")
        "半身人" -> listOf("侏儒", "矮人", "人类")
        "暗精灵" -> listOf("精灵", "人类")
        "泰夫林" -> listOf("提夫林", "人类")
        "阿斯莫" -> listOf("人类", "精灵")
        "卓尔精灵" -> listOf("精灵", "人类")
        else -> listOf("人类")
    }
}
