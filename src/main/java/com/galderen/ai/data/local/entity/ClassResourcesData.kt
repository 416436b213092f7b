package com.galderen.ai.data.local.entity

/**
 * Ресурсы класса.
 * Одно поле не применимо к некоторым классам → nullable.
 *
 * Дополнительные ресурсы — в [customResources].
 */
data class ClassResourcesData(
    val className: String? = null,

    // Варвар
    val rageCountMax: Int? = null,
    val rageCountCurrent: Int? = null,

    // Монах
    val kiPointsMax: Int? = null,
    val kiPointsCurrent: Int? = null,

    // Воин
    val secondWindMax: Int? = null,
    val secondWindCurrent: Int? = null,
    val actionSurgeMax: Int? = null,
    val actionSurgeCurrent: Int? = null,

    // Священник / Клирик
    val channelDivinityMax: Int? = null,
    val channelDivinityCurrent: Int? = null,

    // Паладин
    val divineSenseMax: Int? = null,
    val divineSenseCurrent: Int? = null,
    val layOnHandsPool: Int? = null,

    // Бард
    val bardicInspirationDie: String? = null,

    // Чародей
    val sorceryPointsMax: Int? = null,
    val sorceryPointsCurrent: Int? = null,

    // Колдун
    val pactMagicSlots: Int? = null,

    // Друид
    val wildShapeUses: Int? = null,

    // Произвольные счётчики
    val customResources: Map<String, ResourceData>? = null,
)
