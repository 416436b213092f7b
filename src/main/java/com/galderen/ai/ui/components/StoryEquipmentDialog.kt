/*
 * Shows a character's equipment as a dialog of fifteen fixed slots and turns slot picks into equip
 * or unequip callbacks. Slot and inventory JSON on the character are parsed by the functions at
 * the end, which fall back to empty values. The key-based helpers read a slot, or copy
 * EquipmentSlots with one slot changed, and give null or the unchanged object for unknown keys. A
 * tap on an enabled row stores it as the selected slot, which opens EquipmentSlotSelectDialog, and
 * every outcome of that dialog clears the selection again.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.EquipmentSlots
import com.galderen.ai.dnd.data.EquipmentData

// ===== 槽位定义 =====

/** 15个装备槽位 */
val equipmentSlots = listOf(
    EquipmentSlotDef("head", "头部", "⛑️", SlotCategory.ARMOR),
    EquipmentSlotDef("back", "披风", "🧥", SlotCategory.ACCESSORY),
    EquipmentSlotDef("body", "上身", "👕", SlotCategory.ARMOR),
    EquipmentSlotDef("neck", "颈部", "📿", SlotCategory.ACCESSORY),
    EquipmentSlotDef("hands", "手部", "🧤", SlotCategory.ACCESSORY),
    EquipmentSlotDef("ring1", "戒指1", "💍", SlotCategory.ACCESSORY),
    EquipmentSlotDef("ring2", "戒指2", "💍", SlotCategory.ACCESSORY),
    EquipmentSlotDef("waist", "腰部", "🎗️", SlotCategory.ACCESSORY),
    EquipmentSlotDef("legs", "下身", "👖", SlotCategory.ARMOR),
    EquipmentSlotDef("feet", "脚部", "👢", SlotCategory.ACCESSORY),
    EquipmentSlotDef("instrument", "乐器", "🎵", SlotCategory.ACCESSORY),
    EquipmentSlotDef("mainHandMelee", "主手近战", "🗡️", SlotCategory.WEAPON_MELEE),
    EquipmentSlotDef("offHandMelee", "副手近战", "🛡️", SlotCategory.WEAPON_MELEE),
    EquipmentSlotDef("mainHandRanged", "主手远程", "🏹", SlotCategory.WEAPON_RANGED),
    EquipmentSlotDef("offHandRanged", "副手远程", "🏹", SlotCategory.WEAPON_RANGED)
)

// ===== 工具函数 =====

/** 从EquipmentSlots中获取指定槽位的值 */
fun getSlotValue(slots: EquipmentSlots, key: String): String? = when (key) {
    "head" -> slots.head
    "back" -> slots.back
    "body" -> slots.body
    "neck" -> slots.neck
    "hands" -> slots.hands
    "ring1" -> slots.ring1
    "ring2" -> slots.ring2
    "waist" -> slots.waist
    "legs" -> slots.legs
    "feet" -> slots.feet
    "instrument" -> slots.instrument
    "mainHandMelee" -> slots.mainHandMelee
    "offHandMelee" -> slots.offHandMelee
    "mainHandRanged" -> slots.mainHandRanged
    "offHandRanged" -> slots.offHandRanged
    else -> null
}

/** 设置EquipmentSlots中指定槽位的值 */
fun setSlotValue(slots: EquipmentSlots, key: String, value: String?): EquipmentSlots = when (key) {
    "head" -> slots.copy(head = value)
    "back" -> slots.copy(back = value)
    "body" -> slots.copy(body = value)
    "neck" -> slots.copy(neck = value)
    "hands" -> slots.copy(hands = value)
    "ring1" -> slots.copy(ring1 = value)
    "ring2" -> slots.copy(ring2 = value)
    "waist" -> slots.copy(waist = value)
    "legs" -> slots.copy(legs = value)
    "feet" -> slots.copy(feet = value)
    "instrument" -> slots.copy(instrument = value)
    "mainHandMelee" -> slots.copy(mainHandMelee = value)
    "offHandMelee" -> slots.copy(offHandMelee = value)
    "mainHandRanged" -> slots.copy(mainHandRanged = value)
    "offHandRanged" -> slots.copy(offHandRanged = value)
    else -> slots
}

/** 检查武器是否具有指定属性 */
private fun weaponHasProperty(weaponName: String, propertyName: String): Boolean {
    // The weapon is found by exact name in EquipmentData.allWeapons, so an item name with no
    // matching entry, or an entry without properties, counts as not having the property.
    return EquipmentData.allWeapons.find { it.name == weaponName }
        ?.properties?.any { it.name == propertyName } ?: false
}

/** 检查某个槽位是否因双手武器而无法使用 */
internal fun isOffHandBlockedByTwoHanded(slots: EquipmentSlots, slotKey: String): Boolean {
    // Each hand slot looks at its partner of the same weapon kind. For example, a TWO_HANDED
    // weapon in mainHandMelee blocks offHandMelee, and one in offHandMelee blocks mainHandMelee.
    // Melee and ranged pairs never block each other, and non-weapon keys are never blocked.
    return when (slotKey) {
        "mainHandRanged" -> {
            // 主手远程 ← 检查副手远程是否双手
            slots.offHandRanged?.let { weaponHasProperty(it, "TWO_HANDED") } ?: false
        }
        "offHandRanged" -> {
            // 副手远程 ← 检查主手远程是否双手
            slots.mainHandRanged?.let { weaponHasProperty(it, "TWO_HANDED") } ?: false
        }
        "mainHandMelee" -> {
            // 主手近战 ← 检查副手近战是否双手
            slots.offHandMelee?.let { weaponHasProperty(it, "TWO_HANDED") } ?: false
        }
        "offHandMelee" -> {
            // 副手近战 ← 检查主手近战是否双手
            slots.mainHandMelee?.let { weaponHasProperty(it, "TWO_HANDED") } ?: false
        }
        else -> false
    }
}

// ===== 装备管理对话框 =====

/**
 * 装备管理对话框
 *
 * 显示所有装备槽位，点击槽位可选择/卸下装备。
 * 副手武器在主手武器为双手武器时禁用。
 *
 * @param character 当前角色
 * @param characterName 角色名称
 * @param onEquip 装备回调 (slotKey, itemName?) — null 表示卸下
 * @param onDismiss 关闭对话框回调
 * @param externalInventory 外部传入的背包数据，非null时优先使用
 * @param modifier Modifier
 */
@Composable
fun StoryEquipmentDialog(
    character: DndCharacter,
    characterName: String,
    onEquip: (slotKey: String, itemName: String?) -> Unit,
    onDismiss: () -> Unit,
    externalInventory: List<InventoryItem>? = null,
    modifier: Modifier = Modifier
) {
    // Parsing is keyed on the raw JSON string, so it reruns only when the caller supplies a
    // character with changed slot JSON. This dialog never edits slots itself; a change made
    // through onEquip shows up here only after the caller updates the character.
    val slots = remember(character.equipmentSlotsJson) {
        parseEquipmentSlots(character.equipmentSlotsJson)
    }
    // Keyed the same way on the inventory JSON. This list is still parsed when externalInventory
    // is given, but it is then not used.
    val inventory = remember(character.inventoryJson) {
        parseInventoryItems(character.inventoryJson)
    }

    // 当前选中的槽位（用于显示装备选择对话框）
    var selectedSlot by remember { mutableStateOf<EquipmentSlotDef?>(null) }

    // 主对话框
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = characterName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))
                // With weight(1f, fill = false) the slot list takes only the height it needs but
                // may shrink and scroll, so the close button below it stays on screen when the
                // dialog is height-limited.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Rows follow the order of the equipmentSlots list. Blocking is worked out
                    // again for each row from the current slots, so equipping or removing a
                    // two-handed weapon changes which rows are enabled once the caller refreshes
                    // the character.
                    equipmentSlots.forEach { slotDef ->
                        EquipmentSlotRow(
                            icon = slotDef.icon,
                            label = slotDef.label,
                            currentItem = getSlotValue(slots, slotDef.key),
                            onClick = { selectedSlot = slotDef },
                            enabled = !isOffHandBlockedByTwoHanded(slots, slotDef.key)
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Closing here calls the same onDismiss as a tap outside the dialog, with no extra
                // step.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text("关闭")
                }
            }
        }
    }

    // 装备选择弹窗
    selectedSlot?.let { slotDef ->
        val currentItem = getSlotValue(slots, slotDef.key)

        // Any non-null external list wins, even an empty one; only null falls back to the
        // inventory parsed from the character.
        val effectiveInventory = externalInventory ?: inventory
        EquipmentSlotSelectDialog(
            slotDef = slotDef,
            currentEquipped = currentItem,
            inventoryItems = effectiveInventory,
            allCharactersEquipment = emptyMap(),
            onEquip = { itemName ->
                // The select dialog reports "[空]" when the equipped item is taken off.
                onEquip(slotDef.key, itemName.takeUnless { it == "[空]" })
                selectedSlot = null
            },
            onUnequip = {
                onEquip(slotDef.key, null)
                selectedSlot = null
            },
            onDismiss = { selectedSlot = null }
        )
    }
}

/** 单个装备槽位行 */
@Composable
internal fun EquipmentSlotRow(
    icon: String,
    label: String,
    currentItem: String?,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // When enabled is false, clickable ignores taps, so a blocked off-hand slot cannot open the
    // selection dialog.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // The disabled check comes first, so a blocked slot that still holds an item gets
                // the faded colour rather than the equipped highlight.
                !enabled -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.15f)
                currentItem != null -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            }
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1F),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "$icon $label",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null slot shows the placeholder text in the muted colour, while an equipped
                // item name uses the normal surface text colour.
                Text(
                    text = currentItem ?: "(空)",
                    color = if (currentItem != null)
                        MaterialTheme.colorScheme.onSurface
                    else
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = ">",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

// ===== 解析 =====

/** 解析装备槽位JSON，为空或解析失败时返回空槽位 */
fun parseEquipmentSlots(json: String?): EquipmentSlots {
    // Null, empty or whitespace-only JSON gives a default EquipmentSlots without calling Gson.
    if (json.isNullOrBlank()) return EquipmentSlots()
    // Malformed JSON, or a parse that gives null, also ends as a default EquipmentSlots, so
    // callers always receive a usable object.
    return try { Gson().fromJson(json, EquipmentSlots::class.java) ?: EquipmentSlots() } catch (_: Exception) { EquipmentSlots() }
}

/** 解析背包JSON，兼容旧版的纯字符串列表格式 */
fun parseInventoryItems(inventoryJson: String?): List<InventoryItem> {
    // Null or blank input gives an empty inventory at once.
    if (inventoryJson.isNullOrBlank()) return emptyList()
    // The outer try catches failures of the fallback parse, so input that fits neither format ends
    // as an empty list instead of an exception.
    return try {
        val gson = Gson()
        // The current format is tried first: a JSON array of item objects.
        try {
            val items = gson.fromJson<List<InventoryItem>>(inventoryJson, object : TypeToken<List<InventoryItem>>() {}.type) ?: emptyList()
            // filterIsInstance drops null array entries such as those in [null, {...}]. Each
            // remaining item gets an empty description and the category 其他 wherever those fields
            // came back null.
            items.filterIsInstance<InventoryItem>().map { item ->
                val desc = item.description ?: ""
                // Items that already have a category keep it; only a missing one is replaced.
                val cat = item.category ?: "其他"
                item.copy(description = desc, category = cat)
            }.let { parsed ->
                if (parsed.isEmpty() || parsed.first().name.isNullOrBlank()) emptyList()
                else parsed
            }
        } catch (_: Exception) {
            // Reached when the object parse throws, for example on an array of plain strings,
            // which Gson cannot read as objects. An array with a blank-named first object does not
            // throw, so it ends as an empty list and never gets here.
            val oldItems = gson.fromJson<List<String>>(inventoryJson, object : TypeToken<List<String>>() {}.type) ?: emptyList()
            // Each string becomes one item with quantity 1. For example, ["Rope","Torch"] yields
            // two items, Rope ×1 and Torch ×1, with the other fields left at the InventoryItem
            // defaults.
            oldItems.map { InventoryItem(name = it, quantity = 1) }
        }
    } catch (_: Exception) { emptyList() }
}
