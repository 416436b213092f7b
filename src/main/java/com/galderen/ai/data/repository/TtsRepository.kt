/*
 * Wraps the voice backend for text-to-speech, speech-to-text, voice listing, voice cloning and
 * clone limits. Every call to voiceApi or the speech-to-text client first reads the auth token
 * from userPreferences and sends it as a Bearer header. Text bound for synthesis first passes
 * through stripActionDescriptions, so parenthesised stage directions are not spoken. Voice lists
 * are parsed by hand from JSON into Voice objects and merged by voiceId, with account entries
 * taking precedence. Failure handling differs by method: some return null or an empty list, some
 * return Result.failure, and createCustomVoice throws; the class holds no mutable fields, so calls
 * need no set order.
 */
package com.galderen.ai.data.repository

import android.util.Log
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.model.Voice
import com.galderen.ai.data.model.VoiceSource
import com.galderen.ai.data.remote.api.ElevenLabsApi
import com.galderen.ai.data.remote.api.VoiceApi
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * One shared instance is injected everywhere; it is safe to share because every method works only
 * on its arguments and the injected collaborators.
 */
@Singleton
class TtsRepository @Inject constructor(
    private val elevenLabsApi: ElevenLabsApi,
    private val userPreferences: UserPreferences,
    private val voiceApi: VoiceApi
) {

    companion object {
        private const val TAG = "TtsRepository"

        /**
         * Strip action descriptions enclosed in parentheses from text.
         * Removes content inside both ASCII parentheses () and full-width parentheses （）.
         * Examples:
         *   "(挤眉弄眼)今天的菜有鸡蛋" → "今天的菜有鸡蛋"
         *   "（看着你）我说好的" → "我说好的"
         *   "你好(轻声说)，怎么了？" → "你好，怎么了？"
         */
        fun stripActionDescriptions(text: String): String {
            // Match parentheses (ASCII and full-width) and their content, including the parens themselves
            val regex = Regex("""[\(（][^\)）]*[\)）]""")
            // The class matches an opening paren of either kind, any run of non-closing
            // characters, and a closing paren of either kind, so mixed pairs such as "(x）" are
            // removed too. Opening parens inside the run are allowed, so nested text is cut only
            // up to the first closing paren: "a(b(c)d)e" becomes "ad)e". An opening paren with no
            // closing paren is left in place.
            var result = regex.replace(text, "")
            // Collapse multiple spaces into one that may result from removal
            result = result.replace(Regex("  +"), " ")
            // Collapse multiple blank lines into one that may result from removal
            result = result.replace(Regex("\n{3,}"), "\n\n")
            // Trimming removes the space left where a leading or trailing description was cut,
            // e.g. "(smiles) hi" becomes " hi" and then "hi".
            return result.trim()
        }
    }

    /**
     * Works in two steps: the backend synthesises the text and answers with JSON holding
     * audio_url, then that URL is downloaded. It returns null for blank text, a missing token, a
     * non-2xx reply, a null body or a blank URL. There is no try block here, so a network
     * exception or a body that is not a JSON object propagates to the caller.
     */
    suspend fun streamTts(text: String, voiceId: String = "XB0fDUnXU5powFXDhCwa"): ResponseBody? {
        // The text is trimmed before stripping, so whitespace-only input becomes blank and returns
        // null before any token lookup or request.
        val safeText = stripActionDescriptions(text.trim())
        if (safeText.isBlank()) return null
        val jwtToken = userPreferences.getAuthToken()
        if (jwtToken.isNullOrBlank()) {
            Log.w(TAG, "streamTts skipped: missing JWT token")
            return null
        }

        val resp = voiceApi.textToSpeech(
            authorization = "Bearer $jwtToken",
            text = safeText,
            voiceId = voiceId
        )
        return if (resp.isSuccessful) {
            // string() reads the whole body into memory, so the JSON is parsed from a complete
            // string.
            val body = resp.body()?.string()
            if (body != null) {
                val audioUrl = JSONObject(body).optString("audio_url")
                if (audioUrl.isNotBlank()) {
                    downloadAudioFromUrl(audioUrl)
                } else null
            } else null
        } else {
            val err = resp.errorBody()?.string().orEmpty()
            Log.e(TAG, "streamTts failed: code=${resp.code()}, body=$err")
            null
        }
    }

    /**
     * Issues a plain GET with a fresh client and no auth header. On success the still-open body is
     * returned, and the caller must read and close it. On a non-2xx reply the response is closed
     * here, and any thrown exception is logged and turned into null.
     */
    private suspend fun downloadAudioFromUrl(url: String): ResponseBody? {
        return try {
            val request = Request.Builder().url(url).build()
            val response = OkHttpClient().newCall(request).execute()
            if (response.isSuccessful) {
                response.body
            } else {
                Log.e(TAG, "downloadAudioFromUrl failed: ${response.code}")
                response.close()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "downloadAudioFromUrl exception", e)
            null
        }
    }

    /**
     * The account list is fetched before the shared list, and the order matters because
     * mergeVoices lets account entries win. Both fetch helpers catch their own errors and return
     * empty lists, so one failing endpoint does not blank out the other's voices. This catch then
     * covers anything else thrown while merging.
     */
    suspend fun getVoices(): List<Voice> {
        return try {
            val accountVoices = fetchAccountVoices()
            val sharedLibraryVoices = fetchSharedLibraryVoices()
            mergeVoices(accountVoices, sharedLibraryVoices)
        } catch (e: Exception) {
            Log.e(TAG, "getVoices exception", e)
            emptyList()
        }
    }

    /**
     * Returns only the account endpoint's voices, which include official entries and the shared
     * entries listed there; failures become an empty list.
     */
    suspend fun getAccountVoices(): List<Voice> {
        return try {
            fetchAccountVoices()
        } catch (e: Exception) {
            Log.e(TAG, "getAccountVoices exception", e)
            emptyList()
        }
    }

    /**
     * Fetches the shared-voices endpoint and parses it the same way as fetchSharedLibraryVoices,
     * but wraps the list in SharedVoicesPageResult. A missing token, a non-2xx reply, a null body
     * or a parse exception each yield an empty result.
     */
    suspend fun getSharedVoicesPage(page: Int, pageSize: Int): SharedVoicesPageResult {
        return try {
            val jwtToken = userPreferences.getAuthToken()
            if (jwtToken.isNullOrBlank()) {
                Log.w(TAG, "getSharedVoicesPage skipped: missing JWT token")
                return SharedVoicesPageResult(emptyList(), false)
            }
            val resp = voiceApi.getSharedVoices(
                authorization = "Bearer $jwtToken"
            )
            if (!resp.isSuccessful) {
                val err = resp.errorBody()?.string().orEmpty()
                Log.w(TAG, "getSharedVoicesPage failed: code=${resp.code()}, body=$err")
                return SharedVoicesPageResult(emptyList(), false)
            }

            val body = resp.body()?.string()
            if (body == null) return SharedVoicesPageResult(emptyList(), false)
            val json = JSONObject(body)
            val arr = json.optJSONArray("voices")
            val voices = mutableListOf<Voice>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // This array uses camelCase keys; optString returns an empty string when a key
                    // is absent, so a malformed entry still produces a Voice with a blank id
                    // rather than throwing.
                    val voiceId = obj.optString("voiceId")
                    val voiceName = obj.optString("voiceName")
                    voices.add(
                        Voice(
                            voiceId = voiceId,
                            name = voiceName,
                            category = "cloned",
                            labels = mapOf("gender" to "unknown", "language" to "zh"),
                            description = obj.optString("description"),
                            previewUrl = null,
                            source = VoiceSource.SHARED_LIBRARY
                        )
                    )
                }
            }
            SharedVoicesPageResult(voices, false)
        } catch (e: Exception) {
            Log.w(TAG, "getSharedVoicesPage exception", e)
            SharedVoicesPageResult(emptyList(), false)
        }
    }

    /**
     * Exposes the same merge rules as getVoices, so callers that fetched the two lists separately
     * get the same precedence and order.
     */
    fun combineVoices(accountVoices: List<Voice>, sharedVoices: List<Voice>): List<Voice> {
        return mergeVoices(accountVoices, sharedVoices)
    }

    /**
     * Uploads the file as a multipart "file" part together with a fixed model id part, and returns
     * the response's "text" field. Because optString yields an empty string, a successful reply
     * without "text" gives an empty string, not null. A missing token, a non-2xx reply, a blank
     * body or any exception gives null.
     */
    suspend fun speechToText(audioFile: File): String? {
        return try {
            val jwtToken = userPreferences.getAuthToken()
            if (jwtToken.isNullOrBlank()) {
                Log.w(TAG, "speechToText skipped: missing JWT token")
                return null
            }
            // The MIME type comes only from the file extension; see detectAudioMime.
            val mimeType = detectAudioMime(audioFile)
            val audioBody = audioFile.asRequestBody(mimeType.toMediaType())
            val filePart = MultipartBody.Part.createFormData(
                name = "file",
                filename = audioFile.name,
                body = audioBody
            )
            val modelIdPart = "scribe_v1".toRequestBody("text/plain".toMediaType())

            val response = elevenLabsApi.speechToText(
                authHeader = "Bearer $jwtToken",
                file = filePart,
                modelId = modelIdPart
            )

            // The body may arrive as a JSON-encoded string; unwrap it before parsing
            fun parseDoubleQuotedJson(raw: String): String? {
                return try {
                    // Placing raw as the value of a key lets JSONObject decode the string literal.
                    // For example, the body "{\"text\":\"hi\"}" (quotes included) is wrapped as
                    // {"data":"{\"text\":\"hi\"}"}, and getString returns {"text":"hi"}. Input
                    // that is not a valid JSON string gives null.
                    val wrapped = """{"data":$raw}"""
                    JSONObject(wrapped).getString("data")
                } catch (_: Exception) {
                    null
                }
            }

            if (response.isSuccessful) {
                val bodyString = response.body()?.string().orEmpty()
                if (bodyString.isBlank()) {
                    Log.e(TAG, "speechToText: empty response body")
                    null
                } else if (bodyString.startsWith("\"") && bodyString.endsWith("\"") ) {
                    val unwrapped = parseDoubleQuotedJson(bodyString) ?: run {
                        Log.w(TAG, "Failed to parse JSON string, using raw response")
                        bodyString
                    }
                    JSONObject(unwrapped).optString("text")
                } else {
                    JSONObject(bodyString).optString("text")
                }
            } else {
                val errBody = response.errorBody()?.string().orEmpty()
                Log.e(TAG, "speechToText failed: code=${response.code()}, body=$errBody")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "speechToText exception", e)
            null
        }
    }

    /**
     * Fields returned by generateTts. When it builds this result, the cost fields hold an empty
     * string if the response lacks them, not null.
     */
    data class TtsResult(
        val audioUrl: String,
        val vcoinCost: String? = null,
        val vcoinRemaining: String? = null
    )

    /**
     * Makes the same synthesis request as streamTts, but returns the audio URL and cost fields
     * instead of downloading. Every failure, including exceptions, is reported as Result.failure
     * rather than null. Text is not trimmed first, but stripActionDescriptions trims its result,
     * so whitespace-only text still fails the blank check.
     */
    suspend fun generateTts(text: String, voiceId: String): Result<TtsResult> {
        val safeText = stripActionDescriptions(text)
        if (safeText.isBlank()) {
            return Result.failure(IllegalStateException("Text is empty after stripping actions"))
        }
        return try {
            val jwtToken = userPreferences.getAuthToken()
            if (jwtToken.isNullOrBlank()) {
                return Result.failure(IllegalStateException("Missing JWT token"))
            }
            val response = voiceApi.textToSpeech(
                authorization = "Bearer $jwtToken",
                text = safeText,
                voiceId = voiceId
            )
            if (response.isSuccessful) {
                val body = response.body()?.string()
                if (body != null) {
                    val json = JSONObject(body)
                    val audioUrl = json.optString("audio_url")
                    if (audioUrl.isNotBlank()) {
                        Result.success(TtsResult(
                            audioUrl = audioUrl,
                            vcoinCost = json.optString("vcoin_cost"),
                            vcoinRemaining = json.optString("vcoin_remaining")
                        ))
                    } else {
                        Result.failure(IllegalStateException("No audio_url in response"))
                    }
                } else {
                    Result.failure(IllegalStateException("Empty response body"))
                }
            } else {
                val err = response.errorBody()?.string().orEmpty()
                Log.e(TAG, "generateTts failed: code=${response.code()}, body=$err")
                Result.failure(IllegalStateException("TTS generation failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "generateTts exception", e)
            Result.failure(e)
        }
    }

    /**
     * Unlike the Result-returning methods, this one throws. require gives IllegalArgumentException
     * for a blank name or a missing or zero-length file. A missing token, a non-2xx reply or a
     * missing voice_id gives IllegalStateException, and network exceptions propagate unchanged.
     */
    suspend fun createCustomVoice(
        voiceName: String,
        audioFile: File,
        description: String? = null,
        isShared: Boolean = true
    ): VoiceCreationResult {

        require(voiceName.isNotBlank()) { "Voice name cannot be empty." }
        require(audioFile.exists() && audioFile.length() > 0L) { "Audio file is empty." }

        val jwtToken = userPreferences.getAuthToken()
        if (jwtToken.isNullOrBlank()) {
            throw IllegalStateException("Missing JWT token, please login again.")
        }

        val audioMime = detectAudioMime(audioFile)
        val audioBody = audioFile.asRequestBody(audioMime.toMediaType())
        val filePart = MultipartBody.Part.createFormData(
            name = "audio",
            filename = audioFile.name,
            body = audioBody
        )

        val voiceNamePart = voiceName.toRequestBody("text/plain".toMediaType())
        // The description is trimmed, and a null or blank value becomes a null part rather than an
        // empty text part.
        val descriptionPart = description
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.toRequestBody("text/plain".toMediaType())
        // The flag travels as the text "true" or "false".
        val isSharedPart = isShared.toString().toRequestBody("text/plain".toMediaType())

        val resp = voiceApi.createVoiceClone(
            authorization = "Bearer $jwtToken",
            voiceName = voiceNamePart,
            description = descriptionPart,
            isShared = isSharedPart,
            audio = filePart
        )

        // Both bodies are read before the status check, so rawBody holds the success body on 2xx
        // replies and the error body otherwise, falling back to an empty string.
        val body = resp.body()?.string()
        val errBody = resp.errorBody()?.string()
        val rawBody = body ?: errBody ?: ""

        if (!resp.isSuccessful) {
            Log.e(TAG, "createCustomVoice failed: code=${resp.code()}, body=$rawBody")
            // parseErrorMessage gives the backend's own text when it can; otherwise the message
            // falls back to one that carries the status code.
            val backendMessage = parseErrorMessage(rawBody)
            throw IllegalStateException(backendMessage ?: "Voice creation failed (${resp.code()}).")
        }

        // A success body that is not a JSON object becomes an empty object, so it fails below as a
        // missing voice_id instead of as a JSON parse error.
        val payload = runCatching { JSONObject(rawBody) }.getOrElse { JSONObject() }
        val voiceId = payload.optString("voice_id").trim()
        if (voiceId.isBlank()) {
            throw IllegalStateException("Voice created but missing voice_id in response.")
        }
        // If the reply has no usable name, the requested name is used.
        val parsedName = payload.optString("voice_name").trim().ifBlank { voiceName }

        return VoiceCreationResult(
            voiceId,
            parsedName,
            0f,
            null
        )
    }

    /**
     * Returns Result.failure for a blank id, a missing token, a non-2xx reply other than 404, or
     * any exception. A 404 counts as success, so deleting a voice that is already gone does not
     * fail.
     */
    suspend fun deleteCustomVoice(voiceId: String): Result<Unit> {
        return try {
            if (voiceId.isBlank()) {
                return Result.failure(IllegalArgumentException("voiceId cannot be empty."))
            }
            val jwtToken = userPreferences.getAuthToken()
            if (jwtToken.isNullOrBlank()) {
                return Result.failure(IllegalStateException("Missing JWT token, please login again."))
            }
            val response = voiceApi.deleteVoice(
                authorization = "Bearer $jwtToken",
                voiceId = voiceId
            )
            if (response.isSuccessful || response.code() == 404) {
                Result.success(Unit)
            } else {
                val err = response.errorBody()?.string().orEmpty()
                Log.e(TAG, "deleteCustomVoice failed: code=${response.code()}, body=$err")
                val backendMessage = parseErrorMessage(err)
                Result.failure(IllegalStateException(backendMessage ?: "Failed to delete voice (${response.code()})."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The account endpoint returns two arrays. "official" uses the keys voice_id and name, and its
     * entries become premade ACCOUNT voices. "shared" uses voiceId and voiceName, and its entries
     * become cloned voices. Every failure path returns an empty list instead of throwing, which
     * getVoices relies on.
     */
    private suspend fun fetchAccountVoices(): List<Voice> {
        val jwtToken = userPreferences.getAuthToken()
        if (jwtToken.isNullOrBlank()) {
            Log.w(TAG, "fetchAccountVoices skipped: missing JWT token")
            return emptyList()
        }
        // The request is caught on its own so that a transport failure returns empty before any
        // response handling.
        val resp = try {
            voiceApi.getVoices(authorization = "Bearer $jwtToken")
        } catch (e: Exception) {
            Log.e(TAG, "fetchAccountVoices exception", e)
            return emptyList()
        }
        return try {
            if (!resp.isSuccessful) {
                val err = resp.errorBody()?.string().orEmpty()
                Log.e(TAG, "getVoices failed: code=${resp.code()}, body=$err")
                return emptyList()
            }
            val body = resp.body()?.string()
            if (body == null) return emptyList()
            val json = JSONObject(body)
            val officialArr = json.optJSONArray("official")
            val sharedArr = json.optJSONArray("shared")

            val combined = mutableListOf<Voice>()
            if (officialArr != null) {
                for (i in 0 until officialArr.length()) {
                    val obj = officialArr.getJSONObject(i)
                    combined.add(
                        Voice(
                            voiceId = obj.optString("voice_id"),
                            name = obj.optString("name"),
                            category = "premade",
                            labels = mapOf("gender" to "unknown", "language" to "zh"),
                            description = obj.optString("description"),
                            previewUrl = null,
                            source = VoiceSource.ACCOUNT
                        )
                    )
                }
            }
            if (sharedArr != null) {
                for (i in 0 until sharedArr.length()) {
                    val obj = sharedArr.getJSONObject(i)
                    // A missing isOwner counts as false. Owned shared voices are tagged ACCOUNT
                    // and the rest SHARED_LIBRARY, so the owner's own clones group with the
                    // account voices.
                    val isOwner = obj.optBoolean("isOwner", false)
                    combined.add(
                        Voice(
                            voiceId = obj.optString("voiceId"),
                            name = obj.optString("voiceName"),
                            category = "cloned",
                            labels = mapOf("gender" to "unknown", "language" to "zh"),
                            description = obj.optString("description"),
                            previewUrl = null,
                            isOwner = isOwner,
                            source = if (isOwner) VoiceSource.ACCOUNT else VoiceSource.SHARED_LIBRARY
                        )
                    )
                }
            }

            combined
        } catch (e: Exception) {
            Log.e(TAG, "fetchAccountVoices exception", e)
            emptyList()
        }
    }

    /**
     * Same request and parsing as getSharedVoicesPage, but returns a plain list and an empty list
     * on any failure, for use by getVoices.
     */
    private suspend fun fetchSharedLibraryVoices(): List<Voice> {
        val jwtToken = userPreferences.getAuthToken()
        if (jwtToken.isNullOrBlank()) {
            Log.w(TAG, "fetchSharedLibraryVoices skipped: missing JWT token")
            return emptyList()
        }
        val resp = try {
            voiceApi.getSharedVoices(authorization = "Bearer $jwtToken")
        } catch (e: Exception) {
            Log.e(TAG, "fetchSharedLibraryVoices exception", e)
            return emptyList()
        }
        return try {
            if (!resp.isSuccessful) {
                val err = resp.errorBody()?.string().orEmpty()
                Log.w(TAG, "getSharedVoices failed: code=${resp.code()}, body=$err")
                return emptyList()
            }
            val body = resp.body()?.string()
            if (body == null) return emptyList()
            val json = JSONObject(body)
            val arr = json.optJSONArray("voices")
            val voices = mutableListOf<Voice>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    voices.add(
                        Voice(
                            voiceId = obj.optString("voiceId"),
                            name = obj.optString("voiceName"),
                            category = "cloned",
                            labels = mapOf("gender" to "unknown", "language" to "zh"),
                            description = obj.optString("description"),
                            previewUrl = null,
                            source = VoiceSource.SHARED_LIBRARY
                        )
                    )
                }
            }
            voices
        } catch (e: Exception) {
            Log.e(TAG, "fetchSharedLibraryVoices exception", e)
            emptyList()
        }
    }

    /**
     * The LinkedHashMap keeps insertion order. Account voices come first in their given order, and
     * shared voices with new ids are appended after them. For account [A, B] and shared [B2, C],
     * where B2 has B's id, the result is [A, B filled from B2, C]. Within accountVoices a repeated
     * id keeps its first position but takes the later value.
     */
    private fun mergeVoices(accountVoices: List<Voice>, sharedVoices: List<Voice>): List<Voice> {
        val merged = LinkedHashMap<String, Voice>()
        accountVoices.forEach { voice ->
            merged[voice.voiceId] = voice
        }
        sharedVoices.forEach { voice ->
            val existing = merged[voice.voiceId]
            if (existing == null) {
                merged[voice.voiceId] = voice
            } else {
                // Keep the account entry, filling its missing fields from the shared one
                merged[voice.voiceId] = existing.copy(
                    labels = existing.labels ?: voice.labels,
                    description = existing.description ?: voice.description,
                    previewUrl = existing.previewUrl ?: voice.previewUrl,
                    availableForTiers = existing.availableForTiers ?: voice.availableForTiers,
                    freeUsersAllowed = existing.freeUsersAllowed ?: voice.freeUsersAllowed
                )
            }
        }
        return merged.values.toList()
    }

    /**
     * The match uses the lowercased extension, so "clip.M4A" maps to "audio/mp4". A file with no
     * extension or an unlisted one is sent as "application/octet-stream".
     */
    private fun detectAudioMime(audioFile: File): String {
        return when (audioFile.extension.lowercase()) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "m4a" -> "audio/mp4"
            "mp4" -> "audio/mp4"
            "aac" -> "audio/aac"
            "webm" -> "audio/webm"
            else -> "application/octet-stream"
        }
    }

    /**
     * Built by getVoiceCloneLimit; fields missing from the response default to 0, false or an
     * empty string.
     */
    data class VoiceCloneLimitInfo(
        val limit: Int,
        val used: Int,
        val remaining: Int,
        val canCreate: Boolean,
        val message: String
    )

    /**
     * Prefers a non-blank "message" field, then a non-blank "error" field. If the body is not a
     * JSON object or has neither field, the whole raw body is returned. For example,
     * {"error":"quota"} gives "quota", while a plain-text body is returned as is.
     */
    private fun parseErrorMessage(raw: String): String? {
        /**
         * A blank body gives null, so callers fall back to their status-code message.
         */
        if (raw.isBlank()) return null
        val parsed = runCatching {
            val json = JSONObject(raw)
            json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("error").takeIf { it.isNotBlank() }
        }.getOrNull()
        // Fall back to the raw body when no message field can be read
        return parsed ?: raw.takeIf { it.isNotBlank() }
    }

    /**
     * Missing fields take the defaults passed to optInt, optBoolean and optString, so a partial
     * reply still succeeds. A body that is not a JSON object throws inside the try and is returned
     * as Result.failure.
     */
    suspend fun getVoiceCloneLimit(): Result<VoiceCloneLimitInfo> {
        return try {
            val jwtToken = userPreferences.getAuthToken()
            if (jwtToken.isNullOrBlank()) {
                return Result.failure(IllegalStateException("Missing JWT token"))
            }
            val resp = voiceApi.getVoiceCloneLimit(
                authorization = "Bearer $jwtToken"
            )
            if (resp.isSuccessful) {
                val body = resp.body()?.string()
                if (body != null) {
                    val json = JSONObject(body)
                    Result.success(VoiceCloneLimitInfo(
                        limit = json.optInt("limit", 0),
                        used = json.optInt("used", 0),
                        remaining = json.optInt("remaining", 0),
                        canCreate = json.optBoolean("can_create", false),
                        message = json.optString("message", "")
                    ))
                } else {
                    Result.failure(IllegalStateException("Empty response"))
                }
            } else {
                val err = resp.errorBody()?.string().orEmpty()
                Log.e(TAG, "getVoiceCloneLimit failed: code=${resp.code()}, body=$err")
                Result.failure(IllegalStateException("Failed to get limit: ${resp.code()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getVoiceCloneLimit exception", e)
            Result.failure(e)
        }
    }

}
