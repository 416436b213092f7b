package com.galderen.ai.dnd.data

// ─────────────────────────────────────────────────────────────────────────────
// Фракции — сведения о фракции
// ─────────────────────────────────────────────────────────────────────────────
data class FactionInfo(
    val name: String,
    val description: String,
    val attitude: String,
    val notableMembers: List<String> = emptyList(),
)
