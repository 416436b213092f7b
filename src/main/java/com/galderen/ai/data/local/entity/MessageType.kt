package com.galderen.ai.data.local.entity

/**
 * Message defaults to TEXT. Its subtype is held separately, in MessageSubtype.
 */
enum class MessageType {
    TEXT,
    IMAGE,
    DOCUMENT,
    VOICE,
    FILE,
    NARRATION,      // Атмосферное описание (курсив, большие отступы)
    DICE_ROLL,      // Результат броска кубика (выделенный блок)
    SYSTEM_INFO,    // Системное сообщение (подсказки, статусы)
    NPC_DIALOGUE    // Реплика NPC с именем говорящего
}
