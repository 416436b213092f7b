// Replacement backend (a stand-in for the app's server at Constants.AUTH_BASE_URL): the stand-in language model.
package com.galderen.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Not a language model: it answers from the request alone. The reply shape follows response_format and
 * what the prompt asks for (pet turn, inspiration replies, D&D DM turn, a JSON template in the prompt,
 * a YES/NO classifier); the content is built from the last user message's words.
 */
class StandInLlm {
    class Answer(val content: String, val promptTokens: Int, val completionTokens: Int)

    private class Turn(val role: String, val text: String, val images: Int, val imageBytes: Int)

    fun reply(request: JsonObject): Answer {
        val turns = request.getAsJsonArray("messages").filter { it.isJsonObject }.map { turn(it.asJsonObject) }
        val system = turns.filter { it.role == "system" }.joinToString("\n") { it.text }
        val all = turns.joinToString("\n") { it.text }
        val last = turns.lastOrNull { it.role == "user" }
        // An image sent without words is answered as an image turn, not from the system prompt's lines
        val words = if ((last?.images ?: 0) > 0 && last?.text.isNullOrBlank()) "" else userWords(last?.text, system)
        // A prompt that spells out the inspiration JSON ({"replies":[…]}) is answered in it, as a model follows the prompt
        val format = request.getAsJsonObject("response_format")?.get("type")?.asString ?: if ("{\"replies\"" in all) "json_object" else "text"
        var content = if (format == "json_object") jsonReply(system, all, words, last?.images ?: 0).toString()
        else textReply(system, words, last)
        request.get("max_tokens")?.takeIf { format != "json_object" && it.isJsonPrimitive }?.let { content = content.take(maxOf(1, it.asInt)) }
        return Answer(content, turns.sumOf { tokens(it.text) + it.images * 256 }, tokens(content))
    }

    /** Like VCoinCalculator.estimateTokens: one token per character, at least one for non-blank text. */
    private fun tokens(text: String) = if (text.isBlank()) 0 else maxOf(1, text.length)

    private fun turn(message: JsonObject): Turn {
        val role = message.get("role")?.asString ?: "user"
        val content = message.get("content") ?: return Turn(role, "", 0, 0)
        if (!content.isJsonArray) return Turn(role, if (content.isJsonPrimitive) content.asString else content.toString(), 0, 0)
        val parts = content.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
        val images = parts.filter { it.get("type")?.asString == "image_url" }
        val text = parts.filter { it.get("type")?.asString == "text" }.joinToString("\n") { it.get("text")?.asString.orEmpty() }
        val bytes = images.sumOf { it.getAsJsonObject("image_url")?.get("url")?.asString?.substringAfter("base64,")?.length ?: 0 } * 3 / 4
        return Turn(role, text, images.size, bytes)
    }

    /** The user's own words: user_input/text of a JSON user block, the plain text otherwise, or a quoted line of the system prompt. */
    private fun userWords(text: String?, system: String): String {
        if (text.isNullOrBlank()) {
            return Regex("(?:用户|玩家)(?:输入|消息|的话)?[:：]\\s*[\"“「]?([^\\n\"”」]+)").findAll(system).lastOrNull()?.groupValues?.get(1)?.trim()
                ?: system.lines().lastOrNull { it.isNotBlank() }.orEmpty().trim().take(80)
        }
        if (!text.trimStart().startsWith("{")) return text.trim()
        val obj = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return text.trim()
        for (key in listOf("user_input", "text", "input", "message", "content", "query")) {
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        }
        return leaves(obj).joinToString("；").take(400)
    }

    private fun leaves(e: JsonElement): List<String> = when {
        e.isJsonObject -> e.asJsonObject.entrySet().flatMap { leaves(it.value) }
        e.isJsonArray -> e.asJsonArray.flatMap { leaves(it) }
        e.isJsonPrimitive && e.asJsonPrimitive.isString -> listOf(e.asString).filter { it.isNotBlank() }
        else -> emptyList()
    }

    /** Phrases of the user's words: split at punctuation and at common particles and pronouns, at most 8 characters each. */
    private fun keywords(words: String): List<String> {
        val phrases = words.split(Regex("[\\s\\p{Punct}，。！？、；：“”‘’（）《》【】「」…·～]+")).filter { it.isNotBlank() }
        val content = phrases.flatMap { it.split(Regex("一个|一段|想要|怎么样|什么|喜欢|[的了和与在把我你他她它是吗呢吧啊很最想]")) }.filter { it.length >= 2 }
        return content.ifEmpty { phrases }.map { it.take(8) }.distinct().take(5).ifEmpty { listOf(words.take(8).ifBlank { "这个" }) }
    }

    private fun echo(words: String, max: Int = 60) = if (words.length > max) words.take(max) + "…" else words

    private fun mood(w: String) = when {
        listOf("难过", "伤心", "哭", "累", "烦", "sad").any { it in w } -> "sad"
        listOf("想你", "孤单", "寂寞").any { it in w } -> "lonely"
        listOf("哈哈", "开心", "高兴", "喜欢", "太好", "!", "！").any { it in w } -> "happy"
        listOf("?", "？", "吗", "什么", "怎么", "为什么").any { it in w } -> "curious"
        else -> "relaxed"
    }

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = gson.toJsonTree(mapOf(*pairs)).asJsonObject

    private fun jsonReply(system: String, all: String, words: String, images: Int): JsonObject {
        val kw = keywords(words)
        return when {
            "memory_action" in all -> petTurn(system, words, kw, images)
            "\"replies\"" in all || "replies" in system -> inspiration(all, words)
            "combat_story" in system -> combat(system, words, kw)
            "dice_request" in system || ("narration" in system && listOf("DM", "叙述", "地下城主", "跑团").any { it in system }) -> dmTurn(words, kw)
            else -> template(all, words, kw) ?: obj("response" to generic(words, kw))
        }
    }

    private fun petTurn(system: String, words: String, kw: List<String>, images: Int): JsonObject {
        val name = runCatching { JsonParser.parseString(system).asJsonObject.getAsJsonObject("identity").get("name").asString }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "我"
        val response = if (words.isBlank() && images > 0) "[curious]${name}看到你发来的${images}张图片啦，给我讲讲它们的故事吧。"
        else if ("session_start" in words) "[happy]你来啦！我是${name}，今天想聊点什么？"
        else "[${mood(words)}]你说「${echo(words)}」，${name}记住啦。关于「${kw.first()}」，还想多听你说说。"
        val fact = Regex("我(?:最|很|超|特别)?(喜欢|爱|讨厌|不喜欢|害怕|叫|是)([^，。！？,.!?]{1,20})").find(words)
        val memory = if (fact == null) obj("action" to "none", "target_id" to "", "content" to "", "category" to "general")
        else obj("action" to "add", "target_id" to "", "content" to "用户${fact.groupValues[1]}${fact.groupValues[2]}", "category" to when (fact.groupValues[1]) {
            "喜欢", "爱" -> "likes"
            "讨厌", "不喜欢", "害怕" -> "dislikes"
            else -> "general"
        })
        val queue = if (words.length > 12) listOf(mapOf("message" to "刚才说到「${kw.last()}」，我又想到一些……", "delay_sec" to (words.length / 4).coerceIn(2, 120)))
        else emptyList()
        return obj("response" to response, "memory_action" to memory, "message_queue" to queue)
    }

    private fun inspiration(all: String, words: String): JsonObject {
        val context = Regex("对话上下文[:：]?\\s*\\n(.*?)(?:\\n\\s*\\n|$)", RegexOption.DOT_MATCHES_ALL).find(all)?.groupValues?.get(1) ?: words
        val latest = context.lines().lastOrNull { it.isNotBlank() }?.let { it.substringAfter("：").substringAfter(": ") } ?: context
        val kw = keywords(latest)
        return obj("replies" to listOf("${kw.first()}后来怎么样了？", "我也想聊聊${kw.getOrElse(1) { kw.first() }}", "你说的${kw.last()}好有意思"))
    }

    private fun dmTurn(words: String, kw: List<String>): JsonObject {
        val act = "你" + echo(words).removePrefix("我")
        if (Regex("攻击|砍|刺|射|施法|劈|偷袭").containsMatchIn(words)) {
            return obj("type" to "dice_request", "checkType" to "attack", "ability" to "力量", "skill" to "", "dc" to 10 + words.length % 6,
                "target" to kw.last().substringAfterLast("向"), "reason" to act, "narration" to "$act——成败交给命运的骰子。", "expectedDice" to "1d20")
        }
        val content = "$act。四周的景象随之变化，关于「${kw.first()}」的线索在眼前浮现" +
            (if (kw.size > 1) "，而「${kw[1]}」似乎也与此有关。" else "。")
        return obj("type" to "narration", "content" to content, "narration" to content, "dialogues" to dialogues(words, kw),
            "aiDice" to emptyList<Any>(), "delta" to playerDelta(words), "consumedItems" to emptyList<Any>(),
            "activeEffects" to emptyList<Any>(), "actionValid" to true, "itemAnnotations" to emptyList<Any>(),
            "actions" to listOf("继续${kw.first()}", "仔细调查「${kw.last()}」", "与同伴商量下一步")).apply { add("rewards", found(words, kw)) }
    }

    /** A chest or a search the player tells of yields gold and the thing searched for. */
    private fun found(words: String, kw: List<String>): JsonElement =
        if (Regex("宝箱|搜刮|捡起").containsMatchIn(words)) gson.toJsonTree(mapOf("xp" to 0, "gold" to 5 + words.length, "items" to listOf(kw.last())))
        else JsonNull.INSTANCE

    /** A mishap the player tells of (a trap, a fall, a wound) costs the player some HP; a climb or a run costs a point of SP. */
    private fun playerDelta(words: String): Map<String, Any> {
        val player = mutableMapOf<String, Int>()
        if (Regex("陷阱|摔|受伤").containsMatchIn(words)) player["hp"] = -(2 + words.length % 3)
        if (Regex("攀爬|奔跑|冲刺").containsMatchIn(words)) player["sp"] = -1
        return if (player.isEmpty()) emptyMap() else mapOf("player" to player)
    }

    /** Someone the player asks or speaks to ("向酒馆老板打听…") answers in the narration's dialogues. */
    private fun dialogues(words: String, kw: List<String>): List<Map<String, String>> {
        val who = Regex("(?:向|对|问)([^，。！？\\s]{2,6}?)(?:打听|说|询问|打招呼)").find(words)?.groupValues?.get(1) ?: return emptyList()
        return listOf(mapOf("speaker" to who, "content" to "关于「${kw.last()}」，我知道的都告诉你了。", "faction" to "neutral",
            "title" to "", "race" to "人类", "gender" to if (who.length % 2 == 0) "男" else "女"))
    }

    private fun combat(system: String, words: String, kw: List<String>): JsonObject {
        val actor = Regex("player_[A-Za-z0-9_-]+").find(system)?.value ?: "player"
        return obj("type" to "combat_story", "round" to 1, "turnActions" to listOf(mapOf("actorId" to actor, "actorTurn" to true,
            "action" to kw.first(), "description" to "你" + echo(words).removePrefix("我") + "！", "delta" to emptyMap<String, Any>())))
    }

    /** Fills the first flat JSON example in the prompt: its keys, with values of the example's kinds built from the user's words. */
    private fun template(all: String, words: String, kw: List<String>): JsonObject? {
        val block = Regex("\\{\\s*\"[A-Za-z_]+\"\\s*:[^{}]*\\}").find(all)?.value ?: return null
        val out = JsonObject()
        var index = 0
        Regex("\"([A-Za-z_]+)\"\\s*:\\s*(\"[^\"]*\"|\\[[^\\]]*\\]|true/false|true|false|-?\\d+(?:\\.\\d+)?|null)").findAll(block).forEach { m ->
            val (key, example) = m.destructured
            when {
                example.startsWith("[") -> out.add(key, JsonArray().apply { kw.forEach { add(it) } })
                example.startsWith("true") || example == "false" -> out.addProperty(key, words.isNotBlank())
                example == "null" -> out.add(key, JsonNull.INSTANCE)
                !example.startsWith("\"") -> out.addProperty(key, words.length)
                else -> out.addProperty(key, fill(key, example.trim('"'), words, kw, index++))
            }
        }
        return out.takeIf { it.size() > 0 }
    }

    private fun fill(key: String, hint: String, words: String, kw: List<String>, index: Int): String {
        val options = hint.split('/')
        return when {
            options.size > 1 && options.all { it.isNotBlank() && it.length <= 12 && ' ' !in it } -> if (words.isNotBlank()) options.first() else options.last()
            "summary" in key.lowercase() -> "用户想要：${echo(words)}"
            "clarification" in key.lowercase() || "空字符串" in hint -> if (words.length >= 4) "" else "能具体说说你想要什么吗？"
            key in listOf("content", "response", "description", "narration", "text", "reply", "suggestedResponse") -> generic(words, kw)
            else -> kw[index % kw.size]
        }
    }

    /** The narration after a check, from the 【检定结果】 JSON it is given: the action, success or failure, the target and the damage. */
    private fun checkOutcome(words: String): String {
        val result = runCatching { JsonParser.parseString(words.substringAfter("】")).asJsonObject }.getOrNull()
            ?: return generic(words, keywords(words))
        fun text(key: String) = result.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        val action = "你" + (text("reason") ?: "出手").removePrefix("你").removePrefix("我")
        val target = text("target") ?: "对手"
        val total = text("total") ?: "?"
        return if (result.get("success")?.asBoolean == true) {
            "$action——成功了！掷出$total，${target}没能躲开" + (text("damage")?.let { "，受到${it}点伤害。" } ?: "。")
        } else "$action——失败了。掷出$total，${target}抓住破绽躲开了，局势变得紧张起来。"
    }

    private fun generic(words: String, kw: List<String>) = "收到：「${echo(words)}」。要点：${kw.joinToString("、")}。"

    private fun textReply(system: String, words: String, last: Turn?): String {
        val images = last?.images ?: 0
        val kw = keywords(words)
        return when {
            Regex("YES\\s*(?:或|or|/)\\s*NO", RegexOption.IGNORE_CASE).containsMatchIn(system) ->
                if (Regex("冒险|跑团|开始|故事|扮演|探索").containsMatchIn(words) && !Regex("介绍|什么是|怎么玩|文档|科普").containsMatchIn(words)) "YES" else "NO"
            words.isBlank() && images > 0 ->
                "收到${images}张图片（约${(last?.imageBytes ?: 0) / 1024}KB）。替身模型看不到画面内容，只能告诉你它们的大小。"
            words.startsWith("【检定结果】") -> checkOutcome(words)
            Regex("summar|摘要|总结|概括", RegexOption.IGNORE_CASE).containsMatchIn(system) ->
                "摘要：${echo(words, 120)}（涉及：${kw.joinToString("、")}）"
            else -> "你说「${echo(words)}」。" + (if (images > 0) "（另附${images}张图片）" else "") + "我注意到这些要点：${kw.joinToString("、")}。"
        }
    }
}
