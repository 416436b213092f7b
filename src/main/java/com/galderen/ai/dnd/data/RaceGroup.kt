package com.galderen.ai.dnd.data

/**
 * Groups a set of Race entries under one selectable id, such as "elf".
 */
data class RaceGroup(
    val id: String,           // 种族组ID，如 "elf", "dwarf"
    val name: String,         // 中文名称
    val description: String,  // 描述
    val subraces: List<Race>, // 该组下的亚种列表
    val isSingleRace: Boolean = false // 是否为单一种族
)
