/*
 * Shows a modal dialog for choosing which inventory item goes into one equipment slot.
 * `isItemValidForSlot` filters the inventory for the slot. It switches on the slot key and matches
 * each item name against `EquipmentData` weapon, armor and instrument entries, the category from
 * `ItemDescriptions.getDetail`, and fixed name substrings. The choice lives in local state that
 * starts at the equipped item or the "[空]" placeholder. The confirm button reports it through
 * `onEquip` and then closes through `onDismiss`, while cancel only closes.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.galderen.ai.dnd.data.ArmorType
import com.galderen.ai.dnd.data.EquipmentData
import com.galderen.ai.dnd.data.WeaponType
import com.galderen.ai.ui.theme.GalderenTheme

/**
 * Opens the dialog for `slotDef`. Picking a slot item and pressing the confirm button passes that
 * name to `onEquip`. When an item is currently equipped and the placeholder is chosen, the same
 * callback receives "[空]".
 */
@Composable
fun EquipmentSlotSelectDialog(
    slotDef: EquipmentSlotDef,
    currentEquipped: String?,
    inventoryItems: List<InventoryItem>,
    allCharactersEquipment: Map<String, List<String>>, // 所有角色的当前装备状态
    onEquip: (String) -> Unit,
    onUnequip: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 根据槽位类型过滤物品
    val selectableItems = remember(slotDef, inventoryItems) {
        // The list always starts with the "[空]" placeholder, followed by valid items in inventory
        // order. Items with a null name are dropped. The equipped item gets no radio row, so while
        // it stays selected no button appears checked.
        buildList {
            add("[空]")
            inventoryItems.forEach { item ->
                val itemName = item.name ?: return@forEach
                // 排除当前正在装备的物品（避免重复显示）
                if (itemName == currentEquipped && currentEquipped != null) return@forEach

                // 检查物品是否适合该槽位
                if (isItemValidForSlot(itemName, slotDef)) {
                    add(itemName)
                }
            }
        }
    }

    // The selection starts at the equipped item's name, or at the placeholder when the slot is
    // empty. Rows and buttons only change this state, so nothing leaves the dialog until confirm
    // is pressed.
    val selectedItem = remember { mutableStateOf(currentEquipped ?: "[空]") }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            modifier = modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // 标题
                Text(
                    text = "装备 ${slotDef.label}",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(modifier = Modifier.height(12.dp))
                HorizontalDivider()
                Spacer(modifier = Modifier.height(12.dp))

                // 当前装备显示
                if (currentEquipped != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            text = "当前: $currentEquipped",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // This button only moves the selection to the placeholder. Unequipping
                        // happens when the confirm button then sends "[空]" to `onEquip`.
                        TextButton(onClick = { selectedItem.value = "[空]" }) {
                            Text("卸下", color = MaterialTheme.colorScheme.error)
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // 选择装备
                if (selectableItems.size <= 1) {
                    Text(
                        text = "无可用装备（背包中无 ${slotDef.label} 物品）",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text("选择装备：", style = MaterialTheme.typography.labelMedium)
                    Spacer(modifier = Modifier.height(4.dp))

                    // 使用单选按钮列表
                    selectableItems.forEach { itemName ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The selection is matched by name string, so the placeholder row is
                            // checked whenever the state holds "[空]".
                            RadioButton(
                                selected = selectedItem.value == itemName,
                                onClick = { selectedItem.value = itemName },
                            )
                            Text(
                                text = itemName,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(start = 4.dp),
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // 确认按钮
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) {
                        Text("取消")
                    }
                    TextButton(
                        onClick = {
                            if (selectedItem.value != "[空]" || currentEquipped != null) {
                                onEquip(selectedItem.value)
                            }
                            onDismiss()
                        },
                    ) {
                        Text("装备")
                    }
                }
            }
        }
    }
}

/**
 * Decides whether an item name fits a slot. It looks the name up by exact match in the weapon,
 * armor and instrument lists and fetches its description detail. It then applies the rule for
 * `slotDef.key`, and any other key returns false.
 */
private fun isItemValidForSlot(itemName: String, slotDef: EquipmentSlotDef): Boolean {
    val weapon = EquipmentData.allWeapons.find { it.name == itemName }
    val armor = EquipmentData.allArmors.find { it.name == itemName }
    val result = ItemDescriptions.getDetail(itemName)
    val instrument = EquipmentData.instruments.find { it.name == itemName }
    // For weapon slots, `weapon?.type in listOf(...)` is false for a null weapon. In the off-hand
    // melee rule the `&&` therefore only reaches `weapon!!` once a weapon was found, and a melee
    // weapon is rejected if any property is named "TWO_HANDED". The exact name 盾牌 is accepted
    // outright.
    return when (slotDef.key) {
        "mainHandMelee" -> weapon?.type in listOf(WeaponType.SIMPLE_MELEE, WeaponType.MARTIAL_MELEE)
        "mainHandRanged" -> weapon?.type in listOf(WeaponType.SIMPLE_RANGED, WeaponType.MARTIAL_RANGED)
        "offHandMelee" -> {
            (weapon?.type in listOf(WeaponType.SIMPLE_MELEE, WeaponType.MARTIAL_MELEE) &&
                weapon!!.properties.none { it.name == "TWO_HANDED" }) ||
                itemName == "盾牌"
        }
        "offHandRanged" -> {
            // The first three substrings accept an item even if it is listed as a weapon. The
            // single-character check only accepts names absent from `allWeapons`.
            itemName.contains("箭矢") || itemName.contains("弩矢") || itemName.contains("弹药") ||
                (itemName.contains("矢") && weapon == null)
        }
        "head" -> {
            // Both conditions are required: the detail category must equal 轻甲, and the name must
            // contain one of the substrings or be exactly 填充甲. A matching name in any other
            // category is rejected.
            result.category == "轻甲" && (itemName.contains("头盔") || itemName.contains("帽") || itemName.contains("头饰") || itemName.contains("头巾") || itemName.contains("兜帽") || itemName.contains("头冠") || itemName.contains("面罩") || itemName == "填充甲")
        }
        "neck" -> {
            // Unlike the head rule, the category alone is enough here, so every item whose
            // category is 贵重品 is offered for this slot regardless of name. The body rule likewise
            // accepts any armor found in `allArmors` except the `SHIELD` type. The ring rule
            // accepts 戒指 in any item, but the shorter 戒 only in 贵重品 items.
            result.category == "贵重品" || itemName.contains("项链") || itemName.contains("护符") || itemName.contains("项圈") || itemName.contains("挂坠") || itemName.contains("吊坠") || itemName.contains("坠饰") || itemName.contains("符咒") || itemName.contains("圣徽")
        }
        "body" -> {
            (armor != null && armor.type != ArmorType.SHIELD) ||
                itemName.contains("袍") || itemName.contains("法袍") || itemName.contains("长袍") || itemName.contains("祭袍") || itemName.contains("学者长袍") || itemName.contains("旅行者服装")
        }
        "hands" -> itemName.contains("手套") || itemName.contains("护手") || itemName.contains("手甲") || itemName.contains("铁手套")
        "back" -> itemName.contains("披风") || itemName.contains("披肩") || itemName.contains("斗篷") || itemName.contains("袍子")
        "waist" -> itemName.contains("腰带") || itemName.contains("束带") || itemName.contains("腰链")
        "feet" -> itemName.contains("靴") || itemName.contains("鞋") || itemName.contains("足甲") || itemName.contains("凉鞋") || itemName.contains("便鞋")
        "ring1", "ring2" -> itemName.contains("戒指") || (result.category == "贵重品" && (itemName.contains("戒") || itemName == "玺戒"))
        "legs" -> itemName.contains("护腿") || itemName.contains("腿甲") || itemName.contains("胫甲") || itemName.contains("马裤") || itemName.contains("绑腿")
        "instrument" -> instrument != null || result.category == "乐器" || itemName.contains("琴") || itemName.contains("笛") || itemName.contains("鼓") || itemName.contains("号") || itemName.contains("管") || itemName.contains("箫") || itemName.contains("琵琶") || itemName.contains("铃鼓")
        else -> false
    }
}

/**
 * The preview uses an empty inventory and no equipped item. It therefore renders the title, no
 * current-item row, the no-items message and the two buttons.
 */
@Preview(showBackground = true)
@Composable
fun EquipmentSlotSelectDialogPreview() {
    GalderenTheme {
        EquipmentSlotSelectDialog(
            slotDef = EquipmentSlotDef("mainHandMelee", "主手近战", "🗡️", SlotCategory.WEAPON_MELEE),
            currentEquipped = null,
            inventoryItems = emptyList(),
            allCharactersEquipment = emptyMap(),
            onEquip = {},
            onUnequip = {},
            onDismiss = {},
        )
    }
}
