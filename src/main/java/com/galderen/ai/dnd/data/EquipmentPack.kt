package com.galderen.ai.dnd.data

// ─────────────────────────────────────────────────────────────────────────────
// Equipment Packs — комплекты снаряжения
// ─────────────────────────────────────────────────────────────────────────────
data class EquipmentPack(
    val name: String,
    val nameEn: String,
    val cost: String,
    val contents: List<String>,
)
