package com.galderen.ai.dnd.ai

/**
 * FloatArray 转 JSON 字符串
 */
internal fun FloatArray.toJson(): String {
    return org.json.JSONArray(this.toList()).toString()
}

/**
 * JSON 字符串转 FloatArray
 */
internal fun String.toFloatArray(): FloatArray {
    // Unparseable JSON yields a 128-length zero vector instead of throwing, whatever length was
    // stored.
    return try {
        val jsonArray = org.json.JSONArray(this)
        FloatArray(jsonArray.length()) { i ->
            jsonArray.getDouble(i).toFloat()
        }
    } catch (e: Exception) {
        // 如果解析失败，返回零向量
        FloatArray(128) { 0f }
    }
}
