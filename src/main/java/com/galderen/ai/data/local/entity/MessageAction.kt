package com.galderen.ai.data.local.entity

// ==================== Действия с сообщениями (кнопки выбора) ====================

/**
 * Действие, доступное для сообщения (например, кнопка выбора)
 */
data class MessageAction(
    val id: String,           // ID действия
    val label: String,        // Текст на кнопке
    val type: MessageActionType,
    val payload: String? = null  // JSON с данными (например, раса, класс)
)
