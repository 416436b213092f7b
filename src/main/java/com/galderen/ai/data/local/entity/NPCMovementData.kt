package com.galderen.ai.data.local.entity

/**
 * Данные о логическом перемещении NPC.
 * Не привязан к физическим координатам - только смысловой переход.
 */
data class NPCMovementData(
    /**
     * ID NPC
     */
    val npcId: String,

    /**
     * Имя NPC
     */
    val npcName: String,

    /**
     * Предыдущая точка (человеческое название)
     */
    val fromLocation: String,

    /**
     * Новая точка (человеческое название)
     */
    val toLocation: String,

    /**
     * Причина перемещения (необязательно)
     * Например: "ушёл торговать", "начал тренировку"
     */
    val reason: String?
)
