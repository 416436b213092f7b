/*
 * Checks a player's free-text action for throwing a weapon and for spending gold, and takes those
 * resources out of a DndCharacter's inventory. resolve runs the throw check first, then passes the
 * updated character to the coin check, so both edits build up on one copy. Each check reads
 * inventoryJson into a mutable list of (name, quantity) pairs, edits it, and writes it back in the
 * format it was read in. A throw also clears any equipment slot that holds the thrown item. If
 * either check finds the resource missing, the whole call fails and the caller gets no partial
 * edits.
 */
package com.galderen.ai.dnd

import com.google.gson.Gson
import com.galderen.ai.data.local.entity.DndCharacter
import com.galderen.ai.data.local.entity.EquipmentSlots
import org.json.JSONArray
import org.json.JSONObject

/** 背包物品单位：(name, quantity) */
private typealias InvItem = Pair<String, Int>

/**
 * 战斗资源判定：根据玩家输入检测投掷物品与金币花费，并从角色背包中扣除
 */
object AbilityResolver {

    // Group 1 takes up to eight characters after the verb and an optional measure word. For
    // example, "扔出一把匕首刺向敌人" captures "匕首刺向敌人", which contains the keyword "匕首".
    private val throwPatterns = listOf(
        Regex("(?:投掷|扔出?|掷出?|抛|射出?)\\s*(?:了?\\s*)?(?:一把|一支|一枚|一个|一)?(.{1,8})"),
        Regex("(?:投射|甩出)\\s*(?:了?\\s*)?(.{1,8})"),
    )

    // 可投掷物品关键词
    private val throwableKeywords = listOf("匕首", "标枪", "手斧", "飞镖", "投石索", "轻锤", "矛", "弩箭", "箭", "石块", "飞刀")

    // "投掷" also appears in the throw patterns. Input "投掷5金币" captures "5金币" there, but that text
    // holds no throwable keyword, so the throw check returns None and this list then reads a cost
    // of 5.
    private val coinSpendPatterns = listOf(
        Regex("(?:花费|支付|投掷|扔出?|消费|用掉?)\\s*(\\d+)\\s*(?:枚|个)?\\s*(?:金币|gp)"),
        Regex("(?:使用|花掉?)\\s*(\\d+)\\s*(?:枚|个)?\\s*(?:金币|gp)"),
        Regex("(?:付了?|给了?|支付了?)\\s*(\\d+)\\s*(?:枚|个)?\\s*(?:金币|gp)"),
    )

    // ================== 战斗资源判定 ==================

    /**
     * 检测扔出物品关键词并判定是否可以执行
     * 如果背包中没有该物品，返回失败
     */
    private fun checkThrowItem(input: String, character: DndCharacter): ThrowResult {
        // Each pattern looks only at its first match. If a pattern matches but its capture holds
        // no keyword, the next pattern is tried instead of giving up.
        for (pattern in throwPatterns) {
            val match = pattern.find(input) ?: continue
            val keyword = match.groupValues[1].trim()

            // The first keyword in list order wins. A capture of "弩箭" also contains "箭", but "弩箭"
            // comes earlier in the list, so matched is "弩箭".
            val matched = throwableKeywords.firstOrNull { keyword.contains(it) }
            if (matched != null) {
                val (items, newFormat) = parseInventoryInternal(character.inventoryJson)
                // This is a case-insensitive substring test that takes the first entry that fits,
                // so the keyword "矛" would pick an inventory item named "长矛".
                val index = items.indexOfFirst { it.first.contains(matched, ignoreCase = true) }

                // Returning Insufficient here makes resolve stop before the coin check.
                return if (index < 0) {
                    ThrowResult.Insufficient(matched, "背包中没有${matched}可以投掷")
                } else {
                    val (itemName, count) = items[index]
                    var remaining = 0
                    // With 3 matching items the count becomes 2 and the display reads "匕首剩余2个".
                    // With exactly 1, the entry is removed and remaining stays 0. The display uses
                    // the keyword, not the full item name.
                    if (count > 1) {
                        remaining = count - 1
                        items[index] = InvItem(itemName, remaining)
                    } else {
                        items.removeAt(index)
                    }
                    // 扔出的物品若正装备着，一并卸下
                    val updated = unequipIfEquipped(
                        character.copy(inventoryJson = toInventoryJson(items, newFormat)),
                        itemName
                    )
                    ThrowResult.Success(
                        updated,
                        ResourceDeduction(resourceType = "throw", resourceName = matched,
                            amount = 1, remainingDisplay = "${matched}剩余${remaining}个")
                    )
                }
            }
        }
        return ThrowResult.None
    }

    /**
     * 检测金币花费关键词并扣除
     */
    private fun checkCurrencySpend(input: String, character: DndCharacter): CurrencyResult {
        for (pattern in coinSpendPatterns) {
            val match = pattern.find(input) ?: continue
            // A number too large for Int gives null, so that pattern is skipped and the next one
            // is tried.
            val cost = match.groupValues[1].toIntOrNull() ?: continue
            // A cost of "0金币" is ignored, so a zero cost never counts as a deduction.
            if (cost <= 0) continue

            val (items, newFormat) = parseInventoryInternal(character.inventoryJson)
            // Only an entry named exactly "金币" counts. With no such entry, coins is 0, so any
            // positive cost returns Insufficient before index -1 could reach removeAt.
            val index = items.indexOfFirst { it.first == "金币" }
            val coins = if (index >= 0) items[index].second else 0
            if (coins < cost) return CurrencyResult.Insufficient("金币不足（需要${cost}金币，只有${coins}金币）")

            val remaining = coins - cost
            // If the cost equals the balance, the coin entry is removed instead of being kept at
            // quantity 0.
            if (remaining > 0) {
                items[index] = InvItem("金币", remaining)
            } else {
                items.removeAt(index)
            }

            return CurrencyResult.Success(
                character.copy(inventoryJson = toInventoryJson(items, newFormat)),
                ResourceDeduction(resourceType = "currency", resourceName = "金币",
                    amount = cost, remainingDisplay = "剩余${remaining}金币")
            )
        }
        return CurrencyResult.None
    }

    /**
     * 卸下已装备的物品
     * @param character 当前角色
     * @param itemName 要卸下的物品名称
     * @return 清空对应装备槽后的角色；物品未装备或装备槽无法解析时返回原角色
     */
    fun unequipIfEquipped(character: DndCharacter, itemName: String): DndCharacter {
        val slotsJson = character.equipmentSlotsJson
        // A character with no slot data has nothing to unequip.
        if (slotsJson.isNullOrBlank()) return character
        return try {
            val gson = Gson()
            val slots = gson.fromJson(slotsJson, EquipmentSlots::class.java) ?: return character
            // 检查是否装备中
            val slotKey = when (itemName) {
                slots.mainHandMelee -> "mainHandMelee"
                slots.offHandMelee -> "offHandMelee"
                slots.mainHandRanged -> "mainHandRanged"
                slots.offHandRanged -> "offHandRanged"
                slots.head -> "head"
                slots.body -> "body"
                slots.legs -> "legs"
                slots.hands -> "hands"
                slots.feet -> "feet"
                slots.neck -> "neck"
                slots.ring1 -> "ring1"
                slots.ring2 -> "ring2"
                slots.back -> "back"
                slots.waist -> "waist"
                slots.instrument -> "instrument"
                else -> null
            }
            if (slotKey != null) {
                val newSlots = clearSlot(slots, slotKey)
                // The slots are written back with the same Gson instance that read them.
                character.copy(equipmentSlotsJson = gson.toJson(newSlots))
            } else {
                character
            }
        } catch (e: Exception) {
            character
        }
    }

    // These keys must match the strings produced in unequipIfEquipped. An unknown key returns the
    // slots unchanged.
    private fun clearSlot(slots: EquipmentSlots, slotKey: String): EquipmentSlots = when (slotKey) {
        "mainHandMelee" -> slots.copy(mainHandMelee = null)
        "offHandMelee" -> slots.copy(offHandMelee = null)
        "mainHandRanged" -> slots.copy(mainHandRanged = null)
        "offHandRanged" -> slots.copy(offHandRanged = null)
        "head" -> slots.copy(head = null)
        "body" -> slots.copy(body = null)
        "legs" -> slots.copy(legs = null)
        "hands" -> slots.copy(hands = null)
        "feet" -> slots.copy(feet = null)
        "neck" -> slots.copy(neck = null)
        "ring1" -> slots.copy(ring1 = null)
        "ring2" -> slots.copy(ring2 = null)
        "back" -> slots.copy(back = null)
        "waist" -> slots.copy(waist = null)
        "instrument" -> slots.copy(instrument = null)
        else -> slots
    }

    // ================== 背包读写 ==================

    /** 解析背包 JSON：返回物品列表及是否为新格式 {name, quantity} */
    private fun parseInventoryInternal(inventoryJson: String?): Pair<MutableList<InvItem>, Boolean> {
        // A null or blank inventory counts as an empty list in the new format, so the first
        // write-back produces objects.
        if (inventoryJson.isNullOrBlank()) return Pair(mutableListOf(), true)
        try {
            val arr = JSONArray(inventoryJson)
            if (arr.length() == 0) return Pair(mutableListOf(), true)
            try {
                // The format is decided from the first element alone. If that element is not an
                // object, getJSONObject throws, the inner catch absorbs it, and the code falls
                // back to reading plain strings.
                if (arr.getJSONObject(0).has("name")) {
                    return Pair((0 until arr.length()).map { i ->
                        val obj = arr.getJSONObject(i)
                        // An object without "quantity" counts as one item.
                        InvItem(obj.getString("name"), obj.optInt("quantity", 1))
                    }.toMutableList(), true)
                }
            } catch (e: Exception) {}
            // In the old format, every string stands for exactly one item.
            return Pair((0 until arr.length()).map { i -> InvItem(arr.getString(i), 1) }.toMutableList(), false)
        } catch (e: Exception) { return Pair(mutableListOf(), true) }
    }

    /** 写回背包 JSON：newFormat 为 true 时写入 {name, quantity}，否则写入旧格式 ["name"] */
    private fun toInventoryJson(items: List<InvItem>, newFormat: Boolean): String {
        // When newFormat is false, only the names are written, so quantities are not kept.
        val arr = JSONArray()
        items.forEach { (name, qty) ->
            if (newFormat) arr.put(JSONObject().apply { put("name", name); put("quantity", qty) })
            else arr.put(name)
        }
        return arr.toString()
    }

    /** 解析背包返回物品名列表（不含数量） */
    internal fun parseInventory(inventoryJson: String?): List<String> =
        parseInventoryInternal(inventoryJson).first.map { it.first }

    // ================== 结果类型 ==================

    /** 资源扣减记录 */
    data class ResourceDeduction(
        val resourceType: String,   // "throw" / "currency"
        val resourceName: String,
        val amount: Int,
        val remainingDisplay: String
    )

    /** 统一的操作结果：成功/资源不足 */
    sealed class DeductionResult {
        /**
         * deductions lists the throw before the currency spend and is empty when neither check
         * applied.
         */
        data class Success(val updatedCharacter: DndCharacter, val deductions: List<ResourceDeduction>) : DeductionResult()
        data class Insufficient(val resourceName: String, val reason: String) : DeductionResult()
    }

    // None means no pattern with a throwable keyword matched, which resolve treats as doing
    // nothing.
    private sealed class ThrowResult {
        data class Success(val character: DndCharacter, val deduction: ResourceDeduction) : ThrowResult()
        data class Insufficient(val item: String, val reason: String) : ThrowResult()
        object None : ThrowResult() // 无匹配操作
    }

    private sealed class CurrencyResult {
        data class Success(val character: DndCharacter, val deduction: ResourceDeduction) : CurrencyResult()
        data class Insufficient(val reason: String) : CurrencyResult()
        object None : CurrencyResult()
    }

    /**
     * 统一的资源判定入口
     * 依次检查扔物品与金币花费，如果任一资源不足，整个判定失败
     */
    fun resolve(input: String, character: DndCharacter): DeductionResult {
        // current carries the throw's updated character into the coin check, so the returned
        // character reflects both edits.
        var current = character
        val allDeductions = mutableListOf<ResourceDeduction>()

        // 检查扔物品
        val throwResult = checkThrowItem(input, current)
        when (throwResult) {
            is ThrowResult.Success -> { current = throwResult.character; allDeductions += throwResult.deduction }
            is ThrowResult.Insufficient -> return DeductionResult.Insufficient(throwResult.item, throwResult.reason)
            is ThrowResult.None -> {}
        }

        // 检查金币花费
        val currencyResult = checkCurrencySpend(input, current)
        when (currencyResult) {
            is CurrencyResult.Success -> { current = currencyResult.character; allDeductions += currencyResult.deduction }
            is CurrencyResult.Insufficient -> return DeductionResult.Insufficient("金币", currencyResult.reason)
            is CurrencyResult.None -> {}
        }

        // When neither check applied, this returns the original character with an empty deduction
        // list.
        return DeductionResult.Success(current, allDeductions)
    }
}
