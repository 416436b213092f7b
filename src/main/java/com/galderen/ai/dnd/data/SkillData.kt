/*
 * Turns English ability and skill keys into Chinese display names and records which ability each
 * skill uses. The three maps are fixed when the object is created, and every lookup falls back to
 * the key itself, so an unknown or misspelled key comes back unchanged instead of failing.
 * skillAbilityMap has the same 18 skill keys as skillNameMap, and each of its values is a key of
 * abilityNameMap, so a skill's ability can go straight into getAbilityNameCn.
 */
package com.galderen.ai.dnd.data

/**
 * 技能名称中英文映射
 */
object SkillData {

    // 技能名称映射（英文 -> 中文）
    val skillNameMap = mapOf(
        "athletics" to "运动",
        "acrobatics" to "杂技",
        "sleightOfHand" to "巧手",
        "stealth" to "隐匿",
        "arcana" to "奥秘",
        "history" to "历史",
        "investigation" to "调查",
        "nature" to "自然",
        "religion" to "宗教",
        "animalHandling" to "驯兽",
        "insight" to "洞悉",
        "medicine" to "医药",
        "perception" to "察觉",
        "survival" to "生存",
        "deception" to "欺瞒",
        "intimidation" to "威吓",
        "performance" to "表演",
        "persuasion" to "游说"
    )

    // 属性名称映射（英文 -> 中文）
    val abilityNameMap = mapOf(
        "strength" to "力量",
        "dexterity" to "敏捷",
        "constitution" to "体质",
        "intelligence" to "智力",
        "wisdom" to "感知",
        "charisma" to "魅力"
    )

    // 技能所属属性映射
    val skillAbilityMap = mapOf(
        "acrobatics" to "dexterity",
        "animalHandling" to "wisdom",
        "arcana" to "intelligence",
        "athletics" to "strength",
        "deception" to "charisma",
        "history" to "intelligence",
        "insight" to "wisdom",
        "intimidation" to "charisma",
        "investigation" to "intelligence",
        "medicine" to "wisdom",
        "nature" to "intelligence",
        "perception" to "wisdom",
        "performance" to "charisma",
        "persuasion" to "charisma",
        "religion" to "intelligence",
        "sleightOfHand" to "dexterity",
        "stealth" to "dexterity",
        "survival" to "wisdom"
    )

    /**
     * 获取技能中文名称
     */
    fun getSkillNameCn(enName: String): String {
        // Keys are case-sensitive camelCase: "stealth" gives "隐匿", but "Stealth" has no entry and
        // is returned as it is.
        return skillNameMap[enName] ?: enName
    }

    /**
     * 获取属性中文名称
     */
    fun getAbilityNameCn(enName: String): String {
        // Example: "wisdom" gives "感知"; an unmapped name such as "luck" comes back as "luck".
        return abilityNameMap[enName] ?: enName
    }

    /**
     * 获取技能列表的中文名称
     */
    fun getSkillNamesCn(enNames: List<String>): List<String> {
        // Output keeps the input's order and length; each unmapped name stays in place in English.
        return enNames.map { getSkillNameCn(it) }
    }
}
