package com.galderen.ai.data.remote.api

/**
 * 对话请求的返回格式：type 为 "json_object" 或 "text"
 */
data class ResponseFormat(
    val type: String
)
