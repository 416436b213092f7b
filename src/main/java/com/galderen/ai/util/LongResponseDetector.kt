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
}
