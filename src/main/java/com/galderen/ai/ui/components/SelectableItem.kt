package com.galderen.ai.ui.components

/** Элемент списка для диалоговых окон выбора */
data class SelectableItem(
    val id: String,
    val name: String,
    val briefDescription: String,
    val detailDescription: String = "",
    val disabled: Boolean = false,
    val disabledReason: String = "",
    val extraTags: List<String> = emptyList()
)
