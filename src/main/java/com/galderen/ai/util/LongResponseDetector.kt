package com.galderen.ai.util

/**
 * 长回复检测
 * 用户要求生成很长的回复时，先弹窗确认预估的 token 与 V币消耗（ChatViewModel.LongResponseConfirmEvent）。
 */
object LongResponseDetector {

    /**
     * 一次长回复请求的预估
     * @param requestedChars 用户要求的字符数
     * @param estimatedTotalTokens 预估总 token（输入 + 输出）
     * @param estimatedVCost 预估消耗的 V币
     */
    data class LongResponseRequest(
        val requestedChars: Int,
        val estimatedTotalTokens: Int,
        val estimatedVCost: Float
    )

    /** 超过这个字数的回复要先确认 */
    private const val LONG_RESPONSE_CHARS = 2000

    /**
     * 消息里要求的字数（如「写一篇3000字的小说」「5千字」）超过 [LONG_RESPONSE_CHARS] 时给出预估，否则 null。
     * 每个字符按一个 token 计（同 VCoinCalculator），V币按 2000 token 一个、最低 1.03。
     */
    fun detect(content: String): LongResponseRequest? {
        val match = Regex("(\\d+)\\s*(千|万)?\\s*个?(?:字|字符)").find(content) ?: return null
        val chars = minOf(match.groupValues[1].toDouble() * when (match.groupValues[2]) { "千" -> 1000; "万" -> 10000; else -> 1 }, 1e8).toInt()
        if (chars <= LONG_RESPONSE_CHARS) return null
        val tokens = VCoinCalculator.estimateTokens(content) + chars
        return LongResponseRequest(chars, tokens, maxOf(1.03f, tokens / 2000f))
    }
}
