/*
 * Holds one skill's data and derives its cost label from the skill type.
 */
package com.galderen.ai.dnd.data

data class GameSkill(
    val id: String,
    val name: String,
    val nameEn: String = "",
    val type: SkillType,
    val cost: Int = 0,
    val costType: String = "",
    val castTime: String = "1行动",
    val description: String,
    val uiDescription: String = "",
    val tags: List<String> = emptyList(),
    val classes: List<String> = emptyList(),
    val level: Int = 0
) {
    /**
     * A MAGIC skill with cost 5 yields "5 MP" and a PHYSICAL one "5 SP"; COOLDOWN shows costType
     * unchanged, and PASSIVE ignores cost.
     */
    val costDisplay: String
        get() = when (type) {
            SkillType.MAGIC -> "$cost MP"
            SkillType.PHYSICAL -> "$cost SP"
            SkillType.COOLDOWN -> costType
            SkillType.PASSIVE -> "被动"
        }
}
