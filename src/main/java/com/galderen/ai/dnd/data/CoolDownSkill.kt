package com.galderen.ai.dnd.data

// ─────────────────────────────────────────────────────────────────────────────
// Cool-Down Skills — способности КД с дизайнерским описанием для UI
// ─────────────────────────────────────────────────────────────────────────────
data class CoolDownSkill(
    val id: String,
    val name: String,
    val uses: Int,
    val maxUses: Int,
    val recoverOn: String,
    val description: String,         // техническое/правилоное описание
    val uiDescription: String,       // дизайнерское описание для UI
    val tags: List<String> = emptyList(),
    val classes: List<String> = emptyList(),
    val levelRequired: Int = 1,
)
