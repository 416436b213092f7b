package com.galderen.ai.data.local.entity

/**
 * Данные о результате броска
 */
data class DiceRollData(
    val id: String,
    val timestamp: Long,
    val rollType: String,        // "ABILITY", "SKILL", "RAW", "HIT_DICE"
    val ability: String?,        // Название характеристики
    val skill: String?,          // Название навыка
    val diceFormula: String,     // "1d20", "2d6", etc.
    val rolls: List<Int>,        // Значения кубиков
    val total: Int,              // Итоговое значение
    val modifier: Int,           // Примененный модификатор
    val condition: RollCondition,
    val success: Boolean?,       // Для проверок против DC
    val dc: Int?                 // Сложность проверки
)
