package com.galderen.ai.ui.components

/**
 * 灵感建议的一条选项
 *
 * @param text 选项文字，点击后填入输入框
 * @param isAIGenerated 是否由 AI 生成（否则为本地静态/模板选项）
 */
data class InspirationOption(
    val text: String,
    val isAIGenerated: Boolean
)

/**
 * 灵感建议区的加载状态（ChatScreen 根据 ChatViewModel 的灵感结果构建，ChatInputBar 展示）
 */
sealed class InspirationState {
    /** 尚未请求 */
    object Idle : InspirationState()

    /** 正在生成 */
    object Loading : InspirationState()

    /** 没有可显示的灵感（例如积分不足） */
    object Empty : InspirationState()

    /** 生成失败 */
    data class Error(val message: String) : InspirationState()

    /** 生成成功 */
    data class Success(val options: List<InspirationOption>) : InspirationState()
}
