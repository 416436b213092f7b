package com.galderen.ai.ui.components

/**
 * 背包中的一种物品（DndCharacter.inventoryJson 的一项，由 Gson 解析）
 *
 * Gson 不走 Kotlin 默认值，所以 description/category 可能为 null，parseInventoryItems 会补齐。
 */
data class InventoryItem(
    val name: String,
    val quantity: Int,
    val description: String? = null,
    val category: String? = null
)
