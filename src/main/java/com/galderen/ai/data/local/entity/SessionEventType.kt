package com.galderen.ai.data.local.entity

/**
 * valueOf matches constant names exactly, so renaming a constant makes valueOf reject its old
 * name.
 */
enum class SessionEventType {
    DIALOGUE,   // Диалог с NPC или между игроками
    COMBAT,     // Бой
    EXPLORATION, // Исследование локации
    DISCOVERY,  // Обнаружение предмета, информации
    CHOICE,     // Выбор игрока
    CONSEQUENCE, // Последствие предыдущего выбора
    NPC_INTERACTION, // Взаимодействие с NPC
    ITEM_OBTAINED, // Получение предмета
    QUEST_UPDATE, // Обновление квеста
    TIME_PASSAGE   // Прохождение времени
}
