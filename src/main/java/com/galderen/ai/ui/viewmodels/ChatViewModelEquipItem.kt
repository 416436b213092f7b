/*
 * Equips an item into a character's named slot, or empties the slot when the item is null, and
 * moves items between inventory and slots. The slot JSON is parsed, changed and re-serialized with
 * Gson, then the inventory is adjusted, the copy saved, and a player character also pushed to the
 * story handler.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.ui.components.getSlotValue
import com.galderen.ai.ui.components.parseEquipmentSlots
import com.galderen.ai.ui.components.setSlotValue

/**
 * 应用装备逻辑
 */
internal suspend fun ChatViewModel.applyEquipItem(
    character: DndCharacter,
    slotKey: String,
    itemName: String?
) {
    // Any failure from parsing through saving is logged and shown as a toast rather than rethrown.
    try {
        val slots = parseEquipmentSlots(character.equipmentSlotsJson)
        val newSlots = setSlotValue(slots, slotKey, itemName)
        val newSlotsJson = com.google.gson.Gson().toJson(newSlots)

        // 更新装备槽位
        var updatedCharacter = character.copy(equipmentSlotsJson = newSlotsJson)

        // 从背包中移除/添加物品
        if (itemName == null) {
            // 卸下装备 → 物品回到背包
            val oldItem = getSlotValue(slots, slotKey)
            if (oldItem != null) {
                updatedCharacter = addItemToInventory(updatedCharacter, oldItem)
            }
        } else {
            // 装备物品 → 从背包移除
            updatedCharacter = removeItemFromInventory(updatedCharacter, itemName)
            // 如果槽位原来有装备，原装备物品回到背包
            val oldItem = getSlotValue(slots, slotKey)
            // The displaced item goes back to the inventory only when it differs from the newly
            // equipped one.
            if (oldItem != null && oldItem != itemName) {
                updatedCharacter = addItemToInventory(updatedCharacter, oldItem)
            }
        }

        // The player character is synced only after the repository write succeeds.
        characterRepository.updateCharacter(updatedCharacter)
        // 玩家角色同步到故事状态（界面与之后的存档读的是它）
        if (updatedCharacter.isPlayer) dndChatHandler._playerCharacter.value = updatedCharacter

        showToast(if (itemName != null) "装备了 $itemName" else "已卸下装备")
    } catch (e: Exception) {
        android.util.Log.e("ChatViewModel", "装备操作失败", e)
        showToast("装备操作失败")
    }
}
