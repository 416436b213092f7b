package com.galderen.ai.data.local.entity

// Тип цели
enum class GoalType {
    /**
     * Ordinals follow this order, so new types belong after ACHIEVEMENT.
     */
    MAIN,           // Основная цель
    SIDE,           // Побочная цель
    HIDDEN,         // Скрытая цель
    DAILY,          // Ежедневная цель
    ACHIEVEMENT     // Цель-достижение
}
