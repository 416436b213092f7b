package com.galderen.ai.dnd.narrative

// ── Dialogue model ───────────────────────────────────────────────────────────

data class DialogueEntry(
    val speaker: String,
    val content: String,
    val faction: String,
    val title: String = "",
    val race: String = "",
    val gender: String = "",
    val npcDescription: String = ""
)
