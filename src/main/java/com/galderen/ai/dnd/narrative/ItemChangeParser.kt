/*
 * Splits a DM reply into its narrative text and the item and coin changes listed inside one
 * [物品变化]…[/物品变化] block. parse finds the block, cuts it out of the text and passes its body to
 * parseSection. parseSection calls parseLine on each line. parseLine uses parseNameAndQuantity to
 * split off an "xN" count, then treats the line as coins (an exact alias, or an amount followed by
 * an alias) or else as a plain item. The object keeps no state between calls.
 */
package com.galderen.ai.dnd.narrative

import android.util.Log
import java.util.Locale

/**
 * [物品变化]段落解析器：从 DM 回复中提取结构化的物品变化，并返回清洗后的文本。
 *
 * 支持格式：
 * - + 5金币   → AddCoin(gp, 5)
 * - - 银币 x3 → RemoveCoin(sp, 3)
 * - + 长剑     → Add(长剑, 1)
 * - - 治疗药水 → Remove(治疗药水, 1)
 * - + 治疗药水 x2 → Add(治疗药水, 2)
 */
object ItemChangeParser {

    private const val TAG = "ItemChangeParser"
    private const val SECTION_START = "[物品变化]"
    private const val SECTION_END = "[/物品变化]"

    private val coinTypes = listOf("金币", "银币", "铜币", "铂金币", "gp", "sp", "cp", "pp")

    /**
     * 解析 DM 回复内容，提取[物品变化]段落。
     *
     * @param content 完整的 DM 回复文本
     * @return ParseResult，包含清洗后的文本和解析出的物品变化列表
     */
    fun parse(content: String): ParseResult {
        val startIdx = content.indexOf(SECTION_START)
        // The end tag is searched for only after the start tag, so an end tag placed earlier is
        // ignored; only the first block is handled.
        val endIdx = content.indexOf(SECTION_END, if (startIdx >= 0) startIdx + SECTION_START.length else 0)

        if (startIdx < 0 || endIdx < 0) {
            Log.w(TAG, "[物品变化]段落未找到，跳过解析")
            return ParseResult(cleanedContent = content, changes = emptyList())
        }

        val sectionContent = content.substring(startIdx + SECTION_START.length, endIdx).trim()
        // Text before and after the block is joined and trimmed, so the tags and their lines
        // vanish from the displayed reply.
        val cleaned = (content.substring(0, startIdx) + content.substring(endIdx + SECTION_END.length)).trim()

        val changes = parseSection(sectionContent)

        Log.i(TAG, "解析到 ${changes.size} 条物品变化")

        return ParseResult(cleanedContent = cleaned, changes = changes)
    }

    private fun parseSection(section: String): List<ItemChange> {
        // A body of just "无" means the block explicitly lists no changes.
        if (section.isBlank() || section.trim() == "无") return emptyList()

        val changes = mutableListOf<ItemChange>()

        section.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { line ->
                if (line == "无" || line.startsWith("#")) return@forEach
                val change = parseLine(line)
                if (change != null) {
                    changes.add(change)
                } else {
                    Log.w(TAG, "无法解析物品变化行: $line")
                }
            }

        return changes
    }

    private fun parseLine(line: String): ItemChange? {
        // A valid line needs a sign plus at least one more character.
        if (line.length < 2) return null

        val sign = line[0]
        val content = line.substring(1).trim()

        if (sign != '+' && sign != '-') return null
        if (content.isBlank()) return null

        // Try to parse "物品名 xN" format
        val (name, qty) = parseNameAndQuantity(content)

        // Check if it's a coin type (by exact alias match)
        val coinType = coinTypes.find { name == it || name == it.lowercase(Locale.ROOT) }
        // An exact alias match takes its amount from the xN suffix; for example "- 银币 x3" gives
        // RemoveCoin("sp", 3).
        if (coinType != null) {
            val normalized = when (coinType.lowercase(Locale.ROOT)) {
                "金币", "gp" -> "gp"
                "银币", "sp" -> "sp"
                "铜币", "cp" -> "cp"
                "铂金币", "pp" -> "pp"
                else -> coinType.lowercase(Locale.ROOT)
            }
            return if (sign == '+') ItemChange.AddCoin(normalized, qty)
            else ItemChange.RemoveCoin(normalized, qty)
        }

        // Check if it ends with a coin type preceded by an amount; the longest suffix wins (铂金币 over 金币)
        val coinPrefix = coinTypes.filter { name.endsWith(it) }.maxByOrNull { it.length }
        // For "+ 5铂金币" both 金币 and 铂金币 match as suffixes, and the longest one wins; "5" is left
        // over, giving AddCoin("pp", 5). Any name ending in an alias counts as coins, and a
        // non-numeric remainder falls back to qty.
        if (coinPrefix != null) {
            val amountStr = name.removeSuffix(coinPrefix).trim()
            val amount = amountStr.toIntOrNull() ?: qty
            val normalized = when (coinPrefix.lowercase(Locale.ROOT)) {
                "金币", "gp" -> "gp"
                "银币", "sp" -> "sp"
                "铜币", "cp" -> "cp"
                "铂金币", "pp" -> "pp"
                else -> coinPrefix.lowercase(Locale.ROOT)
            }
            return if (sign == '+') ItemChange.AddCoin(normalized, amount)
            else ItemChange.RemoveCoin(normalized, amount)
        }

        // Regular item
        return if (sign == '+') ItemChange.Add(name, qty)
        else ItemChange.Remove(name, qty)
    }

    private fun parseNameAndQuantity(input: String): Pair<String, Int> {
        // Match patterns like "治疗药水 x2" or "长剑"
        val regex = Regex("""^(.+?)\s*x\s*(\d+)\s*$""")
        // Only a lowercase x counts, and the lazy name group leaves the trailing "x<digits>" as
        // the count: "治疗药水 x2" gives ("治疗药水", 2).
        val match = regex.find(input)
        return if (match != null) {
            val name = match.groupValues[1].trim()
            // Digits too large for Int fall back to a count of 1.
            val qty = match.groupValues[2].toIntOrNull() ?: 1
            name to qty
        } else {
            input to 1
        }
    }

    data class ParseResult(
        val cleanedContent: String,
        val changes: List<ItemChange>
    )
}
