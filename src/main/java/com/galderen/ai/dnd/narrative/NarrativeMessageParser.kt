/*
 * Turns an AI reply string into a ParseResult. Code fences are stripped first, then the text is
 * read as a JSON object whose "type" field selects the narration or dice-request mapping. When the
 * type is missing or unknown, a key-based fallback picks the mapping instead. Text that cannot be
 * read as such an object comes back as PlainText holding the untouched original string. The
 * nested-section parsers catch their own exceptions and yield an empty list, an empty map or null,
 * so one malformed section does not discard the rest of a narration.
 */
package com.galderen.ai.dnd.narrative

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/** 解析JSON消息 → typed消息对象 */
object NarrativeMessageParser {

    private const val TAG = "NarrativeMsgParser"

    /**
     * This is a closed set of outcomes, so callers can handle every reply exhaustively with a when
     * expression.
     */
    sealed class ParseResult {
        data class Narration(val message: NarrationMessage) : ParseResult()
        data class DiceRequest(val message: DiceRequestMessage) : ParseResult()
        data class PlainText(val text: String) : ParseResult()
        data class ParseError(val error: String, val rawText: String) : ParseResult()
    }

    /** 解析AI返回的JSON字符串 */
    fun parse(jsonString: String): ParseResult {
        // Fences are stripped before the blank check, so a reply of only "```json\n```" counts as
        // blank: the first line is dropped, leaving "```", and removing the closing fence leaves
        // "".
        val clean = stripJsonCodeFences(jsonString.trim())
        if (clean.isBlank()) {
            Log.w(TAG, "收到空白JSON响应，返回PlainText")
            // This returns the original untrimmed input, not the cleaned text.
            return ParseResult.PlainText(jsonString)
        }

        return try {
            val json = JSONObject(clean)
            // A missing "type" reads as "" and goes to the fallback, the same as any unrecognised
            // value.
            when (json.optString("type", "")) {
                "narration" -> parseNarration(json, clean)
                "dice_request" -> parseDiceRequest(json, clean)
                else -> tryFallbackParse(clean, jsonString)
            }
        } catch (e: Exception) {
            Log.w(TAG, "JSON解析失败: ${e.message}")
            // This is reached when the cleaned text is not a JSON object. The fallback tries the
            // same text once more and returns PlainText with the original string when that also
            // throws.
            tryFallbackParse(clean, jsonString, e)
        }
    }

    /** 解析narration类型 */
    private fun parseNarration(json: JSONObject, rawJson: String): ParseResult {
        val message = NarrationMessage(
            content = json.optString("content", ""),
            dialogues = parseDialogues(json),
            aiDice = parseAiDice(json),
            delta = parseDelta(json),
            rewards = parseRewards(json),
            discoveries = parseStringList(json, "discoveries"),
            consumedItems = parseStringList(json, "consumedItems"),
            activeEffects = parseActiveEffects(json),
            actionValid = json.optBoolean("actionValid", true),
            itemAnnotations = parseItemAnnotations(json)
        )
        return ParseResult.Narration(message)
    }

    /** 解析dice_request类型 */
    private fun parseDiceRequest(json: JSONObject, rawJson: String): ParseResult {
        val message = DiceRequestMessage(
            checkType = json.optString("checkType", ""),
            ability = json.optString("ability", ""),
            skill = json.optString("skill", "").takeIf { it.isNotEmpty() },
            dc = json.optInt("dc", 0),
            target = json.optString("target", "").takeIf { it.isNotEmpty() },
            targetAc = if (json.has("targetAc")) json.optInt("targetAc") else null,
            reason = json.optString("reason", ""),
            narration = json.optString("narration", ""),
            expectedDice = json.optString("expectedDice", "").takeIf { it.isNotEmpty() }
        )
        return ParseResult.DiceRequest(message)
    }

    /**
     * Detection here goes by keys instead of "type". An object with "content" is treated as
     * narration, and one with "checkType" as a dice request. When both keys are present, "content"
     * wins. Any other object becomes PlainText of the original input.
     */
    private fun tryFallbackParse(cleaned: String, original: String, exception: Exception? = null): ParseResult {
        return try {
            val json = JSONObject(cleaned)
            when {
                json.has("content") -> parseNarration(json, cleaned)
                json.has("checkType") -> parseDiceRequest(json, cleaned)
                else -> ParseResult.PlainText(original)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fallback解析也失败", e)
            ParseResult.PlainText(original)
        }
    }

    // ── 子对象解析 ─────────────────────────────────────────────

    private fun parseDialogues(json: JSONObject): List<DialogueEntry> {
        return try {
            // A missing array returns early, and mapNotNull below drops array elements that are
            // not JSON objects instead of failing the whole list.
            val array = json.optJSONArray("dialogues") ?: return emptyList()
            if (array.length() == 0) return emptyList()
            (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let { d ->
                    val race = d.optString("race", "")
                    val gender = d.optString("gender", "")
                    val title = d.optString("title", "")
                    DialogueEntry(
                        speaker = d.optString("speaker", ""),
                        content = d.optString("content", ""),
                        faction = d.optString("faction", "neutral"),
                        title = title,
                        race = race,
                        gender = gender,
                        npcDescription = buildNpcDescription(race, gender, title)
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Dialogues解析失败")
            emptyList()
        }
    }

    /** Build NPC description: non-blank race, gender ("女"/"男" → "女性"/"男性") and title joined by spaces */
    private fun buildNpcDescription(race: String, gender: String, title: String): String {
        val parts = mutableListOf<String>()
        if (race.isNotBlank()) parts += race
        // For example, race "Elf", gender "女" and an empty title give parts ["Elf", "女性"], which
        // are joined as "Elf 女性". A gender other than the two mapped values is kept verbatim.
        if (gender.isNotBlank()) parts += if (gender == "女") "女性" else if (gender == "男") "男性" else gender
        if (title.isNotBlank()) parts += title
        return parts.joinToString(" ")
    }

    private fun parseAiDice(json: JSONObject): List<AiDiceRoll> {
        return try {
            val array = json.optJSONArray("aiDice") ?: return emptyList()
            if (array.length() == 0) return emptyList()
            (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let { d ->
                    AiDiceRoll(
                        actor = d.optString("actor", ""),
                        type = d.optString("type", ""),
                        roll = d.optInt("roll", 0),
                        modifier = d.optInt("modifier", 0),
                        total = d.optInt("total", 0),
                        targetAc = if (d.has("targetAc")) d.optInt("targetAc") else null,
                        targetDc = if (d.has("targetDc")) d.optInt("targetDc") else null,
                        hit = if (d.has("hit")) d.optBoolean("hit") else null,
                        damage = if (d.has("damage")) d.optInt("damage") else null,
                        spellLevel = if (d.has("spellLevel")) d.optInt("spellLevel") else null
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "AiDice解析失败")
            emptyList()
        }
    }

    /**
     * The delta object is keyed by whatever names the reply uses. Each value must itself be an
     * object, and other values are skipped by the continue below.
     */
    private fun parseDelta(json: JSONObject): Map<String, NpcStateDelta> {
        return try {
            val obj = json.optJSONObject("delta") ?: return emptyMap()
            val result = mutableMapOf<String, NpcStateDelta>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val entry = obj.optJSONObject(key) ?: continue
                // An absent or empty conditions array gives null rather than an empty list. If
                // reading an element throws, the outer catch empties the whole delta map.
                val conditions = entry.optJSONArray("conditions")?.takeIf { it.length() > 0 }?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                }
                // A later duplicate key cannot occur within one JSONObject, so each key is
                // assigned once.
                result[key] = NpcStateDelta(
                    hp = if (entry.has("hp")) entry.optInt("hp") else null,
                    tempHp = if (entry.has("tempHp")) entry.optInt("tempHp") else null,
                    mp = if (entry.has("mp")) entry.optInt("mp") else null,
                    sp = if (entry.has("sp")) entry.optInt("sp") else null,
                    conditions = conditions
                )
            }
            result
        } catch (e: Exception) {
            Log.w(TAG, "Delta解析失败")
            emptyMap()
        }
    }

    /**
     * An absent "rewards" object gives null. A present one defaults xp and gold to 0 and items to
     * an empty list.
     */
    private fun parseRewards(json: JSONObject): Rewards? {
        return try {
            val rewardsObj = json.optJSONObject("rewards") ?: return null
            Rewards(
                xp = rewardsObj.optInt("xp", 0),
                gold = rewardsObj.optInt("gold", 0),
                items = parseStringList(rewardsObj, "items")
            )
        } catch (e: Exception) {
            Log.w(TAG, "Rewards解析失败")
            null
        }
    }

    /**
     * If reading any element throws, the whole list becomes empty rather than just that element
     * being skipped.
     */
    private fun parseStringList(json: JSONObject, key: String): List<String> {
        val array = json.optJSONArray(key) ?: return emptyList()
        return try {
            (0 until array.length()).map { array.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** 剥离AI返回中的markdown JSON代码块标记 */
    private fun stripJsonCodeFences(text: String): String {
        // For example, "```json\n{\"a\":1}\n```" loses its first line, leaving "{\"a\":1}\n```".
        // The trailing fence is then cut and trimmed, leaving "{\"a\":1}".
        var s = text.trim()
        if (s.startsWith("```")) {
            val firstNewline = s.indexOf('\n')
            // The opening fence is removed only when a newline follows it. "```{}```" keeps its
            // opening fence, becomes "```{}" after the closing fence is cut, then fails JSON
            // parsing and ends up as PlainText.
            if (firstNewline > 0) s = s.substring(firstNewline + 1)
        }
        if (s.endsWith("```")) {
            s = s.substring(0, s.length - 3).trimEnd()
        }
        return s.trim()
    }

    // ── 活动效果变更条目 ──────────────────────────────────

    private fun parseActiveEffects(json: JSONObject): List<ActiveEffectEntry> {
        return try {
            val array = json.optJSONArray("activeEffects") ?: return emptyList()
            // Missing fields fall back to the action "add" and the modifier type "damage_bonus".
            // Description, modifierKey and casterName pass the null default to optString, and the
            // duration fields stay null unless present.
            if (array.length() == 0) return emptyList()
            (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let { d ->
                    ActiveEffectEntry(
                        target = d.optString("target", ""),
                        action = d.optString("action", "add"),
                        effectId = d.optString("effectId", ""),
                        name = d.optString("name", ""),
                        description = d.optString("description", null),
                        source = d.optString("source", ""),
                        modifierType = d.optString("modifierType", "damage_bonus"),
                        modifierKey = d.optString("modifierKey", null),
                        modifierValue = d.optInt("modifierValue", 0),
                        durationRounds = if (d.has("durationRounds")) d.optInt("durationRounds") else null,
                        durationMinutes = if (d.has("durationMinutes")) d.optInt("durationMinutes") else null,
                        expiresOnLongRest = d.optBoolean("expiresOnLongRest", false),
                        casterName = d.optString("casterName", null)
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "ActiveEffects解析失败")
            emptyList()
        }
    }

    // ── 物品标注条目 ──────────────────────────────────

    private fun parseItemAnnotations(json: JSONObject): List<ItemAnnotation> {
        return try {
            // Quantity defaults to 1 when absent. The filter at the end drops any annotation whose
            // action or name is blank, so callers only receive entries with both set.
            val array = json.optJSONArray("itemAnnotations") ?: return emptyList()
            if (array.length() == 0) return emptyList()
            (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let { d ->
                    ItemAnnotation(
                        action = d.optString("action", ""),
                        name = d.optString("name", ""),
                        quantity = d.optInt("quantity", 1)
                    )
                }
            }.filter { it.action.isNotBlank() && it.name.isNotBlank() }
        } catch (e: Exception) {
            Log.w(TAG, "ItemAnnotations解析失败")
            emptyList()
        }
    }
}
