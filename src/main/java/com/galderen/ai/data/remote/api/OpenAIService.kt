/*
 * Sends chat requests to the backend through a raw OkHttp client, reshaping the Gson tree of the
 * request before posting it. The reply JSON is parsed loosely: the first choice's message content
 * becomes the answer, token usage and credit cost are copied with zero defaults, and a returned
 * remaining balance is written into the local profile. The model-list call wraps its OkHttp result
 * in a Retrofit Response, so ModelRepository can use isSuccessful and body() as with a generated
 * API. Both calls run their blocking execute on the IO dispatcher.
 */
package com.galderen.ai.data.remote.api

import android.util.Log
import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.local.datastore.UserProfilePreferences
import com.galderen.ai.data.model.AvailableModel
import com.galderen.ai.util.Constants
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * 对话服务：把 OpenAI 风格的 DialogApiRequest 发到后端 backend/chat/completions，
 * 解析回复并把后端返回的剩余V币写入本地资料
 */
class OpenAIService(
    private val client: OkHttpClient,
    private val userProfilePreferences: UserProfilePreferences,
    private val userPreferences: UserPreferences
) : AIService {

    /**
     * A default Gson instance writes field names as declared in the Kotlin classes, which is why
     * responseFormat is renamed below.
     */
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * HTTP 402 means the credits ran out and throws InsufficientCreditsException; any other
     * failure throws an Exception with the server's message.
     */
    override suspend fun chat(request: DialogApiRequest, username: String, password: String): DialogApiResponse =
        withContext(Dispatchers.IO) {
            val body = gson.toJsonTree(request).asJsonObject
            // Renames the camel-case key to response_format; when responseFormat is null, Gson
            // leaves the key out by default, remove returns null and nothing is added.
            body.remove("responseFormat")?.let { body.add("response_format", it) }
            body.addProperty("user", username)
            // The token comes from preferences; when none is stored, the header is "Bearer "
            // followed by an empty token.
            val httpRequest = Request.Builder()
                .url(Constants.AUTH_BASE_URL + "backend/chat/completions")
                .header("Authorization", "Bearer ${userPreferences.getAuthToken() ?: ""}")
                .post(body.toString().toRequestBody(jsonType))
                .build()
            // use closes the response and its body on every path, including the throws below.
            client.newCall(httpRequest).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A body that is not JSON gives json = null instead of throwing, so the status
                // code still decides which error is raised.
                val json = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull()
                val message = json?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
                // 402 is tested before the general success check, so running out of credit gets
                // its own exception type with the server's message or a default.
                if (response.code == 402) throw InsufficientCreditsException(message ?: "V币余额不足")
                if (!response.isSuccessful || json == null) {
                    // The error text prefers the server's message, otherwise the first 200
                    // characters of the raw body.
                    throw Exception("对话请求失败: ${response.code} ${message ?: text.take(200)}")
                }
                // Missing choices, message or content yields an empty reply string rather than an
                // error.
                val content = json.getAsJsonArray("choices")?.firstOrNull()?.asJsonObject
                    ?.getAsJsonObject("message")?.get("content")?.asString.orEmpty()
                val usage = json.getAsJsonObject("usage")
                // A missing remainingVCoin reads as 0f in the returned object, but the stored
                // balance is updated only when the key exists, so a missing field never zeroes it.
                val remaining = json.get("remainingVCoin")?.asFloat ?: 0f
                json.get("remainingVCoin")?.let { userProfilePreferences.updateVCoin(remaining) }
                Log.d(TAG, "chat ok: model=${json.get("model")?.asString}, cost=${json.get("vcoinCost")?.asFloat}")
                // model echoes what was requested and actualModel what the server reports;
                // rawContent holds the same string as content.
                DialogApiResponse(
                    content = content,
                    usage = TokenUsage(
                        promptTokens = usage?.get("prompt_tokens")?.asInt ?: 0,
                        completionTokens = usage?.get("completion_tokens")?.asInt ?: 0,
                        totalTokens = usage?.get("total_tokens")?.asInt ?: 0
                    ),
                    vcoinCost = json.get("vcoinCost")?.asFloat ?: 0f,
                    remainingVCoin = remaining,
                    rawContent = content,
                    model = request.model,
                    actualModel = json.get("model")?.asString
                )
            }
        }

    override suspend fun getAvailableModels(authorization: String): Response<List<AvailableModel>> =
        withContext(Dispatchers.IO) {
            val httpRequest = Request.Builder()
                .url(Constants.AUTH_BASE_URL + "backend/models/available")
                .header("Authorization", authorization)
                .build()
            client.newCall(httpRequest).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // A TypeToken carries the generic List type Gson needs; an empty body parses
                    // to null, which ModelRepository then treats as a failure.
                    Response.success(gson.fromJson<List<AvailableModel>>(text, object : TypeToken<List<AvailableModel>>() {}.type))
                } else {
                    // The server's text is kept as the error body, so callers can still read it
                    // from errorBody().
                    Response.error(response.code, text.toResponseBody(jsonType))
                }
            }
        }

    companion object {
        private const val TAG = "OpenAIService"
    }
}
