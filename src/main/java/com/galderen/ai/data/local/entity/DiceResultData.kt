package com.galderen.ai.data.local.entity

/**
 * Данные результата броска
 */
data class DiceResultData(
    val rollType: String,              // ABILITY / SKILL / RAW / HIT_DICE
    val ability: String?,              // STRENGTH, etc.
    val skill: String?,                // Название навыка
    val diceFormula: String,           // "2d6", "1d10" etc.
    val rolls: List<Int>,              // Значения кубиков
    val total: Int,                    // Итоговое значение
    val modifier: Int,                 // Модификатор
    val condition: String,             // NORMAL / ADVANTAGE / DISADVANTAGE
    val success: Boolean?,
    val dc: Int?,
    val description: String
)
