package com.galderen.ai.ui.components

/**
 * 装备槽位定义
 *
 * @param key 槽位键（与 EquipmentSlots 字段同名，例如 "mainHandMelee"）
 * @param label 显示名称
 * @param icon 显示图标（emoji）
 * @param category 槽位类别
 */
data class EquipmentSlotDef(
    val key: String,
    val label: String,
    val icon: String,
    val category: SlotCategory
)
