package com.galderen.ai.data.local.entity

/**
 * Подтипы сообщений для структурированных RPG
 */
enum class MessageSubtype {
    // Повествование
    SCENE_DESCRIPTION,
    /**
     * A Message may carry no subtype, since messageSubtype is nullable. DICE_ROLL and SYSTEM_INFO
     * here are distinct from the same-named MessageType values.
     */
    ACTION_RESULT,
    TIME_PASSAGE,

    // Бой
    COMBAT_START,
    COMBAT_TURN,
    COMBAT_ACTION,
    COMBAT_RESULT,
    COMBAT_END,

    // Информация
    CHARACTER_SHEET,
    INVENTORY_DISPLAY,
    SPELL_LIST,
    SKILL_LIST,

    // Сюжет
    STORY_HOOK,
    QUEST_UPDATE,
    LEVEL_UP,

    // Система
    SYSTEM_INFO,
    CHOICE_PROMPT,
    CONFIRMATION,
    INPUT_REQUEST,

    // Кубики
    DICE_ROLL,

    // Ошибка
    ERROR
}
