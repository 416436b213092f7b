// Replacement backend (a stand-in for the app's server at Constants.AUTH_BASE_URL): dolls, voice, documents, avatars, chat.
package com.galderen.stubs.backend

import com.galderen.ai.dnd.AvatarPresets
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

class Model(val modelId: String, val displayName: String, val minVipLevel: Int, val multiplier: Double)

val MODELS = listOf(
    Model("doubao-1-5-lite-32k-250115", "豆包 Lite", 0, 1.0),
    Model("qwen3.5-flash", "通义 Flash", 0, 1.0),
    Model("qwen-plus", "通义 Plus", 1, 2.0)
)

private val OFFICIAL_VOICES = listOf(
    "longhuhu_v3" to "龙呼呼", "longanhuan" to "龙安欢", "longfeifei_v3" to "龙菲菲", "longanling_v3" to "龙安灵",
    "longanyang" to "龙安洋", "longanshuo_v3" to "龙安硕", "longwangwang_v3" to "龙汪汪"
)

private const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
private const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Routing categories and VIP gating: a model above the user's level falls back to the free default. */
private fun pickModel(level: Int, requested: String, preferred: String): Model {
    val wanted = when (requested) {
        "category:utility" -> "qwen3.5-flash"
        "category:narrative" -> if (level >= 1) "qwen-plus" else "doubao-1-5-lite-32k-250115"
        else -> preferred.ifEmpty { requested }
    }
    return MODELS.firstOrNull { it.modelId == wanted && it.minVipLevel <= level } ?: MODELS.first()
}

fun Server.contentRoutes() {
    // ---- DollApi: per-user store; sync cursors use the server clock, deletes leave tombstones ----
    fun stamp(u: User, doll: JsonObject) {
        val id = doll.get("id").asString
        u.dolls[id] = doll
        u.dollStamps[id] = store.tick()
        u.deletedDolls.remove(id)
    }
    /** Last writer wins by the doll's own updatedAt; a tombstone newer than the upload keeps it deleted. */
    fun upsert(u: User, incoming: JsonObject): Boolean {
        val now = System.currentTimeMillis()
        val doll = incoming.deepCopy()
        if (doll.get("id")?.asString.isNullOrBlank()) doll.addProperty("id", UUID.randomUUID().toString())
        if (doll.get("createdAt") == null) doll.addProperty("createdAt", now)
        if (doll.get("updatedAt") == null) doll.addProperty("updatedAt", now)
        val id = doll.get("id").asString
        val updatedAt = doll.get("updatedAt").asLong
        if ((u.deletedDolls[id] ?: Long.MIN_VALUE) > updatedAt) return false
        if ((u.dolls[id]?.get("updatedAt")?.asLong ?: Long.MIN_VALUE) > updatedAt) return false
        stamp(u, doll)
        return true
    }
    fun dollOf(c: Call): Pair<User, JsonObject> {
        val u = c.user()
        return u to (u.dolls[c.params.getValue("dollId")] ?: fail(404, "人偶不存在: ${c.params["dollId"]}"))
    }
    route("GET api/dolls") { c -> ok(c.user().dolls.values.toList()) }
    route("GET api/dolls/sync") { c ->
        val u = c.user()
        val since = c.query["lastSyncTime"]?.toLongOrNull() ?: 0L
        ok(mapOf("updatedDolls" to u.dolls.filterKeys { u.dollStamps.getValue(it) > since }.values.toList(),
            "deletedDolls" to u.deletedDolls.filterValues { it > since }.map { mapOf("id" to it.key, "deletedAt" to it.value) },
            "serverTime" to store.tick()))
    }
    route("POST api/dolls/sync") { c ->
        val u = c.user()
        val list = c.body?.takeIf { it.isJsonArray }?.asJsonArray ?: fail(400, "请求体应为人偶数组")
        val stored = list.filter { it.isJsonObject }.count { upsert(u, it.asJsonObject) }
        ok(mapOf("uploadedCount" to stored, "serverTime" to store.tick()), "已同步${stored}/${list.size()}个人偶")
    }
    route("GET api/dolls/count") { c ->
        val u = c.user()
        ok(mapOf("count" to u.dolls.size, "maxCount" to User.MAX_DOLLS[u.level()], "deletedCount" to u.deletedDolls.size))
    }
    route("POST api/dolls") { c ->
        val u = c.user()
        val doll = c.body?.takeIf { it.isJsonObject }?.asJsonObject ?: fail(400, "请求体应为人偶对象")
        if (doll.get("name")?.asString.isNullOrBlank()) fail(400, "人偶名称不能为空")
        if (!upsert(u, doll)) fail(409, "服务器上已有更新的版本或该人偶已删除")
        ok(u.dolls.values.last(), "人偶已创建")
    }
    route("GET api/dolls/{dollId}") { c -> ok(dollOf(c).second) }
    route("PUT api/dolls/{dollId}") { c ->
        val (u, existing) = dollOf(c)
        val merged = existing.deepCopy()
        c.json.entrySet().forEach { (k, v) -> merged.add(k, v) }
        merged.addProperty("id", c.params.getValue("dollId"))
        merged.addProperty("updatedAt", maxOf(System.currentTimeMillis(), c.json.get("updatedAt")?.asLong ?: 0L))
        stamp(u, merged)
        ok(merged, "人偶已更新")
    }
    route("DELETE api/dolls/{dollId}") { c ->
        val (u, doll) = dollOf(c)
        val id = doll.get("id").asString
        u.dolls.remove(id)
        u.dollStamps.remove(id)
        u.deletedDolls[id] = store.tick()
        ok(null, "人偶「${doll.get("name")?.asString.orEmpty()}」已删除")
    }

    // ---- VoiceApi / ElevenLabsApi: TTS makes a real WAV served from this server; STT describes the upload ----
    fun speak(u: User, text: String, voiceId: String): Pair<String, Double> {
        if (text.isBlank()) fail(400, "text 不能为空")
        val cost = round2(maxOf(0.1, text.length / 100.0))
        if (u.balance() < cost) throw HttpError(402, mapOf("message" to "V币余额不足", "required" to cost, "balance" to u.balance()))
        u.spend(cost)
        val wav = Media.toneWav(text, voiceId.hashCode())
        val id = store.randomHex(8)
        store.files["audio/$id.wav"] = StoredFile("$id.wav", "audio/wav", wav, u.id)
        store.spokenText[sha(wav)] = text
        return id to cost
    }
    fun transcribe(part: Part?): Reply {
        val bytes = part?.bytes?.takeIf { it.isNotEmpty() } ?: fail(400, "缺少音频文件")
        val format = part!!.fileName?.substringAfterLast('.', "")?.ifEmpty { null } ?: "未知"
        val text = store.spokenText[sha(bytes)] ?: Media.wavSeconds(bytes)?.let { "（一段约%.1f秒的语音，替身后端没有识别模型）".format(it) }
            ?: "（收到${bytes.size}字节的${format}格式音频，替身后端没有识别模型）"
        return json(mapOf("text" to text))
    }
    fun voiceJson(v: ClonedVoice, u: User) = mapOf("voiceId" to v.voiceId, "voiceName" to v.name, "description" to v.description,
        "isOwner" to (v.ownerId == u.id), "isShared" to v.shared, "createdAt" to v.createdAt)
    fun cloneLimit(u: User) = u.level() + 1

    route("POST backend/pet/voice/tts") { c ->
        val u = c.user()
        val (id, cost) = speak(u, c.field("text"), c.field("voiceId"))
        json(mapOf("audio_url" to "${baseUrl}audio/$id.wav", "vcoin_cost" to "%.2f".format(cost), "vcoin_remaining" to "%.2f".format(u.balance())))
    }
    route("GET audio/{file}") { c ->
        val file = store.files["audio/${c.params["file"]}"] ?: fail(404, "音频不存在")
        Reply(200, file.bytes, file.mime)
    }
    route("POST backend/pet/elevenlabs/text-to-speech/{voice_id}/stream") { c ->
        val (id, _) = speak(c.user(), c.field("text"), c.params.getValue("voice_id"))
        Reply(200, store.files.getValue("audio/$id.wav").bytes, "audio/wav")
    }
    route("POST backend/pet/voice/asr/file") { c -> c.user(); transcribe(c.parts["audio"]) }
    route("POST backend/pet/elevenlabs/speech-to-text") { c -> c.user(); transcribe(c.parts["file"]) }
    route("GET backend/pet/voice/voices") { c ->
        val u = c.user()
        json(mapOf("official" to OFFICIAL_VOICES.map { (id, name) -> mapOf("voice_id" to id, "name" to name, "description" to "官方音色 $name") },
            "shared" to store.voices.values.filter { it.shared || it.ownerId == u.id }.map { voiceJson(it, u) }))
    }
    route("POST backend/pet/voice/voice-clone") { c ->
        val u = c.user()
        val name = c.field("voice_name")
        val audio = c.parts["audio"]
        if (name.isBlank()) fail(400, "voice_name 不能为空")
        if (audio == null || audio.bytes.size < 1024) throw HttpError(400, mapOf("error" to "音频样本缺失或过短（${audio?.bytes?.size ?: 0}字节）"))
        if (store.voices.values.count { it.ownerId == u.id } >= cloneLimit(u)) fail(403, "克隆次数已达上限（${cloneLimit(u)}个）")
        val voice = ClonedVoice("clone_" + store.randomHex(6), u.id, name, c.field("description"), c.field("is_shared") == "true",
            audio.bytes.size, System.currentTimeMillis())
        store.voices[voice.voiceId] = voice
        json(mapOf("voice_id" to voice.voiceId, "voice_name" to voice.name))
    }
    route("GET backend/pet/voice/voice-clone/my-voices") { c ->
        val u = c.user()
        json(mapOf("voices" to store.voices.values.filter { it.ownerId == u.id }.map { voiceJson(it, u) }))
    }
    route("GET backend/pet/voice/voice-clone/shared") { c ->
        val u = c.user()
        json(mapOf("voices" to store.voices.values.filter { it.shared }.map { voiceJson(it, u) }))
    }
    route("GET backend/pet/voice/voice-clone/limit") { c ->
        val u = c.user()
        val used = store.voices.values.count { it.ownerId == u.id }
        val limit = cloneLimit(u)
        json(mapOf("limit" to limit, "used" to used, "remaining" to maxOf(0, limit - used), "can_create" to (used < limit),
            "message" to if (used < limit) "还可克隆${limit - used}个声音" else "已达到Lv${u.level()}的克隆上限"))
    }
    route("DELETE backend/pet/voice/voice-clone/{voiceId}") { c ->
        val u = c.user()
        val voice = store.voices[c.params["voiceId"]]?.takeIf { it.ownerId == u.id } ?: fail(404, "声音不存在")
        store.voices.remove(voice.voiceId)
        json(mapOf("message" to "已删除声音「${voice.name}」"))
    }

    // ---- DocumentApi: real .docx/.xlsx files, downloaded by token ----
    fun saveDoc(u: User, topic: String, ext: String, bytes: ByteArray): Reply {
        val name = topic.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(40).ifEmpty { "document" } + ".$ext"
        val token = store.randomHex(16)
        store.files["doc/$token"] = StoredFile(name, if (ext == "docx") DOCX_MIME else XLSX_MIME, bytes, u.id)
        return json(mapOf("success" to true, "message" to "文档已生成", "data" to mapOf("fileName" to name, "downloadToken" to token,
            "fileSize" to bytes.size.toLong(), "mimeType" to store.files.getValue("doc/$token").mime)))
    }
    fun sentences(text: String) = text.split(Regex("(?<=[。！？!?])|\\n")).map { it.trim() }.filter { it.isNotEmpty() }
    /** "把A改成B" / "将A改为B" requests become a replacement of A by B; anything else is only recorded. */
    fun replacement(request: String) = Regex("[把将]「?(.+?)」?改[成为]「?(.+?)」?$").find(request.trim().trimEnd('。'))
        ?.let { it.groupValues[1] to it.groupValues[2] }
    fun String.applying(r: Pair<String, String>?) = if (r == null) this else replace(r.first, r.second)
    fun docOwner(c: Call): User = c.user(c.field("token")).also { if (c.field("topic").isEmpty() && c.parts.isEmpty()) fail(400, "topic 不能为空") }

    route("POST api/document/word/generate") { c ->
        val u = docOwner(c)
        val topic = c.field("topic")
        saveDoc(u, topic, "docx", Media.docx(listOf(topic) + sentences(c.field("context")) + "（共${c.field("context").length}字背景，由替身后端生成）"))
    }
    route("POST api/document/excel/generate") { c ->
        val u = docOwner(c)
        val topic = c.field("topic")
        val rows = listOf(listOf(topic), listOf("序号", "内容", "字数")) + sentences(c.field("context")).mapIndexed { i, s -> listOf("${i + 1}", s, "${s.length}") }
        saveDoc(u, topic, "xlsx", Media.xlsx(rows))
    }
    route("POST api/document/word/modify") { c ->
        val u = docOwner(c)
        val file = c.parts["file"] ?: fail(400, "缺少 file")
        val paragraphs = runCatching { Media.docxParagraphs(file.bytes) }.getOrElse { fail(400, "不是有效的 .docx 文件") }
        val request = c.field("modificationRequest")
        val edited = paragraphs.map { it.applying(replacement(request)) } + "修改说明：$request"
        saveDoc(u, (file.fileName ?: "document").substringBeforeLast('.') + "_修改", "docx", Media.docx(edited))
    }
    route("POST api/document/excel/modify") { c ->
        val u = docOwner(c)
        val file = c.parts["file"] ?: fail(400, "缺少 file")
        val rows = runCatching { Media.xlsxRows(file.bytes) }.getOrElse { fail(400, "不是有效的 .xlsx 文件") }
        val request = c.field("modificationRequest")
        val edited = rows.map { row -> row.map { it.applying(replacement(request)) } } + listOf(listOf("修改说明", request))
        saveDoc(u, (file.fileName ?: "sheet").substringBeforeLast('.') + "_修改", "xlsx", Media.xlsx(edited))
    }
    route("GET api/document/download/{token}") { c ->
        val file = store.files["doc/${c.params["token"]}"] ?: fail(404, "下载链接无效或已过期")
        Reply(200, file.bytes, file.mime, mapOf("Content-Disposition" to "attachment; filename*=UTF-8''" + URLEncoder.encode(file.name, Charsets.UTF_8)))
    }

    // ---- NPC avatars (dnd/narrative/NpcAvatarService): a preset when the race has one, else a generated PNG ----
    route("POST backend/api/v1/npc-avatar/assign") { c ->
        val name = c.field("npcName").ifEmpty { fail(400, "npcName 不能为空") }
        val description = c.field("npcDescription")
        val (url, key) = store.npcAvatars.getOrPut(name) {
            val gender = when { "女" in description -> "女"; "男" in description -> "男"; else -> "" }
            val sameRace = AvatarPresets.allPresets.filter { it.race == c.field("raceCategory") }
            val presets = sameRace.filter { it.gender == gender || it.gender.isEmpty() }.ifEmpty { sameRace }
            val file = presets.getOrNull(Math.floorMod(name.hashCode(), maxOf(1, presets.size)))?.fileName
                ?: "generated_${sha(name.toByteArray()).take(12)}.png"
            "${baseUrl}avatars/${URLEncoder.encode(file, Charsets.UTF_8).replace("+", "%20")}" to "npc-avatars/$file"
        }
        ok(mapOf("avatarUrl" to url, "ossKey" to key, "npcName" to name), "头像已分配")
    }
    route("GET avatars/{file}") { c ->
        val file = c.params.getValue("file")
        if (!file.endsWith(".png")) fail(404, "头像不存在")
        Reply(200, Media.png(file.removePrefix("generated_").take(1), 128, 128, file.hashCode(), noise = false), "image/png")
    }

    // ---- Models and chat (OpenAIService) ----
    route("GET backend/models/available") { c ->
        c.user()
        json(MODELS.map { mapOf("modelId" to it.modelId, "displayName" to it.displayName, "minVipLevel" to it.minVipLevel) })
    }
    route("POST backend/chat/completions") { c ->
        val u = c.user()
        val request = c.json
        if ((request.getAsJsonArray("messages")?.size() ?: 0) == 0) fail(400, "messages 不能为空")
        val model = pickModel(u.level(), c.field("model"), c.field("preferred_model"))
        val answer = llm.reply(request)
        val total = answer.promptTokens + answer.completionTokens
        val cost = round2(maxOf(1.03, total / 2000.0 * model.multiplier))
        if (u.balance() < cost) throw HttpError(402, mapOf("code" to 402, "message" to "V币余额不足", "required" to cost, "balance" to u.balance()))
        u.spend(cost)
        json(mapOf("id" to "chatcmpl-" + store.randomHex(8), "object" to "chat.completion", "created" to System.currentTimeMillis() / 1000,
            "model" to model.modelId, "choices" to listOf(mapOf("index" to 0, "finish_reason" to "stop",
                "message" to mapOf("role" to "assistant", "content" to answer.content))),
            "usage" to mapOf("prompt_tokens" to answer.promptTokens, "completion_tokens" to answer.completionTokens, "total_tokens" to total),
            "vcoinCost" to cost, "remainingVCoin" to u.balance()))
    }
}
