package com.galderen.ai.data.remote

import com.galderen.ai.data.model.ApiResponse
import retrofit2.Response
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a Retrofit call: an HTTP error, a body whose code is not 200 or a thrown exception becomes
 * a failed Result carrying the message. Coroutine cancellation is rethrown.
 */
suspend fun <T> safeApiCall(call: suspend () -> Response<ApiResponse<T>>): Result<ApiResponse<T>> = try {
    val response = call()
    val body = response.body()
    when {
        !response.isSuccessful -> Result.failure(Exception("HTTP ${response.code()}"))
        body == null -> Result.failure(Exception("响应为空"))
        body.code != 200 -> Result.failure(Exception(body.message ?: "请求失败: ${body.code}"))
        else -> Result.success(body)
    }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}
