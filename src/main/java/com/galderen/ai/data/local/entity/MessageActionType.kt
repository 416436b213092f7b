package com.galderen.ai.data.local.entity

/**
 * Типы действий с сообщениями
 */
enum class MessageActionType {
    // Выбор расы
    SELECT_RACE,

    // Выбор класса
    SELECT_CLASS,

    // Выбор предыстории
    SELECT_BACKGROUND,

    // Выбор опции (универсальное)
    SELECT_OPTION,

    // Подтверждение (Да/Нет)
    CONFIRM,

    // Отмена
    CANCEL,

    // Бросок кубика
    ROLL_DICE,

    // Использование умения
    USE_ABILITY,

    // Каст заклинания
    CAST_SPELL,

    // Атака
    ATTACK,

    // Движение
    MOVE,

    // Ввод текста
    INPUT_TEXT,

    // Произвольное действие
    CUSTOM
}
