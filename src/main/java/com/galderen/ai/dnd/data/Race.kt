package com.galderen.ai.dnd.data

// 种族数据类
data class Race(
    val id: String,
    val name: String,
    val nameEn: String,
    val description: String,
    val abilityBonuses: Map<String, Int>,
    val age: AgeRange,
    val alignment: String,
    val size: Size,
    val speed: Int,
    val traits: List<RacialTrait>,
    val languages: List<String>,
    val subraces: List<Race>  // 亚种列表
)
