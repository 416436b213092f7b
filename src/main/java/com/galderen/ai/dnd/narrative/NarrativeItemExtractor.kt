/*
 * Infers inventory changes from Chinese narrative text using fixed regular expressions, then turns
 * them into ItemChange values plus player-facing message strings. extract runs three passes in a
 * fixed order (removals, additions, coin amounts), and each pass appends to one shared list of
 * ExtractedItemChange. convertToItemChanges then merges duplicates by name or coin type. Only
 * removals are matched against the caller's inventory names. The object keeps no state between
 * calls.
 */
package com.galderen.ai.dnd.narrative

import android.util.Log

object NarrativeItemExtractor {

    private const val TAG = "NarrativeItemExtractor"

    /**
     * Changes and messages are appended together in convertToItemChanges, so systemMessages[i]
     * describes changes[i].
     */
    data class ExtractionResult(
        val changes: List<ItemChange>,
        val systemMessages: List<String>
    )

    /**
     * Matching is by case-insensitive substring, so "GP" or "5金币" also count as coin names.
     */
    private val coinNames = listOf("金币", "gp")

    fun extract(narrative: String, inventoryItems: List<String>): ExtractionResult {
        if (narrative.isBlank()) {
            return ExtractionResult(emptyList(), emptyList())
        }

        /**
         * Maps in the conversion step keep insertion order, so messages within a category follow
         * the order in which names are first seen.
         */
        val rawChanges = mutableListOf<ExtractedItemChange>()

        extractRemovePatterns(narrative, rawChanges)
        extractAddPatterns(narrative, rawChanges)
        extractCoinChanges(narrative, rawChanges)

        return convertToItemChanges(rawChanges, inventoryItems)
    }

    private fun extractRemovePatterns(text: String, result: MutableList<ExtractedItemChange>) {
        // Each pattern takes up to 10 characters (8 for throwing) before the next comma, full
        // stop, exclamation mark, newline or end of text as the item name. For "丢掉了一把匕首，", 了 and
        // 一把 are consumed and 匕首 is captured. Removal quantity is always 1.
        val removePatterns = listOf(
            Regex("(?:丢掉|丢弃|扔了|扔下|抛弃|舍弃|消耗|使用了?)\\s*(?:了?\\s*)?(?:手中的|背包里的|身上的|一把|一支|一枚|一个|一)?([^，。！,!\\n]{1,10})\\s*(?:[，。！,!\\n]|$)"),
            Regex("(?:喝下|服用|吃掉|用光)\\s*(?:了?\\s*)?(?:一瓶|一包|一颗|一个|一)?([^，。！,!\\n]{1,10})\\s*(?:[，。！,!\\n]|$)"),
            Regex("(?:投掷|扔出|掷出|射出?)\\s*(?:了?\\s*)?([^，。！,!\\n]{1,8})\\s*(?:[，。！,!\\n]|$)")
        )

        for (pattern in removePatterns) {
            for (match in pattern.findAll(text)) {
                val rawName = match.groupValues[1].trim()
                // Coin amounts are skipped here so that extractCoinChanges is the only source of
                // coin changes.
                if (isValidItemName(rawName) && !isCoinName(rawName)) {
                    result += ExtractedItemChange(rawName, "remove", 1)
                }
            }
        }
    }

    private fun extractAddPatterns(text: String, result: MutableList<ExtractedItemChange>) {
        val addPatterns = listOf(
            // 触发词 + 可选数量 + 物品名
            Regex("(?:捡起|拾取|拿起|捡回|拾回|获得|得到|收下|拿到)\\s*(?:了?\\s*)?(?:地上的|一把|一支|一枚|一个|一)?([^，。！,!\\n]{1,10})\\s*(?:[，。！,!\\n]|$)"),
            // 装备类触发词 + 物品名
            Regex("(?:装备了?|穿上了?|戴上了?|佩戴了?)\\s*(?:了?\\s*)?([^，。！,!\\n]{1,10})\\s*(?:[，。！,!\\n]|$)")
        )

        for (pattern in addPatterns) {
            for (match in pattern.findAll(text)) {
                val rawName = match.groupValues[1].trim()
                if (isValidItemName(rawName) && !isCoinName(rawName)) {
                    // Quantity parsing runs only for additions. "获得3瓶药水，" captures "3瓶药水", which
                    // becomes ("药水", 3).
                    val (name, qty) = parseQuantity(rawName)
                    // Checked again because stripping the count can expose a coin name.
                    if (!isCoinName(name)) {
                        result += ExtractedItemChange(name, "add", qty)
                    }
                }
            }
        }
    }

    private fun extractCoinChanges(text: String, result: MutableList<ExtractedItemChange>) {
        val coinDropPatterns = listOf(
            Regex("(?:丢掉|丢弃|扔了|花费|支付|花掉?|用掉?|投掷|扔出?)\\s*(?:了?\\s*)?(\\d+)\\s*(?:枚|个)?\\s*(金币|gp)"),
            Regex("(?:丢|(?<!支)付)\\s*(?:了?\\s*)?(\\d+)\\s*(?:枚|个)?\\s*(金币)")
        )

        val coinAddPatterns = listOf(
            Regex("(?:获得|得到|捡起|拾取|捡到|找到|发现)\\s*(?:了?\\s*)?(\\d+)\\s*(?:枚|个)?\\s*(金币|gp)"),
            Regex("(?:捡|拿|收)\\s*(?:了?\\s*)?(\\d+)\\s*(?:枚|个)?\\s*(金币)")
        )

        for (pattern in coinDropPatterns) {
            for (match in pattern.findAll(text)) {
                // toIntOrNull returns null for digit strings too large for Int, so such amounts
                // fall back to 1.
                val qty = match.groupValues[1].toIntOrNull() ?: 1
                val coinType = normalizeCoinType(match.groupValues[2])
                // Drop entries are not merged here; convertToItemChanges sums them per coin type.
                result += ExtractedItemChange("${qty}${coinType}", "remove", qty, true, coinType)
            }
        }

        for (pattern in coinAddPatterns) {
            for (match in pattern.findAll(text)) {
                val qty = match.groupValues[1].toIntOrNull() ?: 1
                val coinType = normalizeCoinType(match.groupValues[2])
                // A later add of the same coin type is folded into the first one. "获得5金币，找到3金币"
                // yields a single add of 8 gp.
                val existing = result.find { it.isCoin && it.action == "add" && it.coinType == coinType }
                if (existing != null) {
                    result[result.indexOf(existing)] = existing.copy(quantity = existing.quantity + qty)
                } else {
                    result += ExtractedItemChange("${qty}${coinType}", "add", qty, true, coinType)
                }
            }
        }
    }

    private fun convertToItemChanges(
        raw: List<ExtractedItemChange>,
        inventoryItems: List<String>
    ): ExtractionResult {
        val changes = mutableListOf<ItemChange>()
        val systemMessages = mutableListOf<String>()

        val normalAdds = mutableMapOf<String, Int>()
        val normalRemoves = mutableMapOf<String, Int>()
        val coinAdds = mutableMapOf<String, Int>()
        val coinRemoves = mutableMapOf<String, Int>()

        for (item in raw) {
            if (item.isCoin) {
                // A coin entry without a type is counted as gp.
                val ct = item.coinType ?: "gp"
                if (item.action == "add") {
                    coinAdds[ct] = (coinAdds[ct] ?: 0) + item.quantity
                } else {
                    coinRemoves[ct] = (coinRemoves[ct] ?: 0) + item.quantity
                }
            } else {
                if (item.action == "add") {
                    normalAdds[item.name] = (normalAdds[item.name] ?: 0) + item.quantity
                } else {
                    // A removal takes the name of the first inventory entry that equals or
                    // contains the extracted name, ignoring case. With inventory ["精钢匕首"], "匕首" is
                    // recorded as "精钢匕首". Without a match, the extracted name is kept.
                    val matchedName = inventoryItems.find {
                        it.equals(item.name, ignoreCase = true) || it.contains(item.name, ignoreCase = true)
                    } ?: item.name
                    normalRemoves[matchedName] = (normalRemoves[matchedName] ?: 0) + item.quantity
                }
            }
        }

        for ((name, qty) in normalAdds) {
            changes += ItemChange.Add(name, qty)
            // A count suffix is shown only when the quantity is above 1.
            val qtyStr = if (qty > 1) " x$qty" else ""
            systemMessages += "📦 获得：$name$qtyStr"
        }
        for ((name, qty) in normalRemoves) {
            changes += ItemChange.Remove(name, qty)
            val qtyStr = if (qty > 1) " x$qty" else ""
            systemMessages += "🔥 失去：$name$qtyStr"
        }
        for ((coinType, qty) in coinAdds) {
            changes += ItemChange.AddCoin(coinType, qty)
            systemMessages += "💰 获得：${qty}${coinDisplayName(coinType)}"
        }
        for ((coinType, qty) in coinRemoves) {
            changes += ItemChange.RemoveCoin(coinType, qty)
            systemMessages += "💸 花费：${qty}${coinDisplayName(coinType)}"
        }

        Log.i(TAG, "从叙事中提取到 ${changes.size} 条物品变动: $systemMessages")
        return ExtractionResult(changes, systemMessages)
    }

    private fun parseQuantity(name: String): Pair<String, Int> {
        // A leading count with an optional measure word is checked first. Otherwise a trailing
        // lowercase "x N" is tried: "药水 x2" gives ("药水", 2). Names over 8 characters before the x
        // do not match and keep a count of 1.
        val qtyPattern = Regex("^(\\d+)\\s*(?:枚|个|把|支|瓶|颗|包)?\\s*(.+)$")
        val match = qtyPattern.find(name)
        if (match != null) {
            val qty = match.groupValues[1].toIntOrNull() ?: 1
            val itemName = match.groupValues[2].trim()
            return itemName to qty
        }

        val xQtyPattern = Regex("^(.{1,8})\\s*x\\s*(\\d+)\\s*$")
        val xMatch = xQtyPattern.find(name)
        if (xMatch != null) {
            val itemName = xMatch.groupValues[1].trim()
            val qty = xMatch.groupValues[2].toIntOrNull() ?: 1
            return itemName to qty
        }

        return name to 1
    }

    /**
     * Rejects blank names, a lone digit and captures that start with a punctuation mark.
     */
    private fun isValidItemName(name: String): Boolean {
        if (name.isBlank()) return false
        if (name.length == 1 && name[0] in '0'..'9') return false
        if (Regex("^[，。！,!\\n]").containsMatchIn(name)) return false
        return name.any { it != ' ' && it != '\n' }
    }

    private fun isCoinName(name: String): Boolean {
        return coinNames.any { name.contains(it, ignoreCase = true) }
    }

    private fun normalizeCoinType(raw: String): String {
        // "金币" and "gp" in any case become "gp"; other values are only lowercased.
        return when (raw.lowercase()) {
            "金币", "gp" -> "gp"
            else -> raw.lowercase()
        }
    }

    /**
     * Every coin type is displayed with the same label.
     */
    private fun coinDisplayName(coinType: String): String = "金币"
}
