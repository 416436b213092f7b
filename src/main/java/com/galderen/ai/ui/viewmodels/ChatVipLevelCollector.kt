package com.galderen.ai.ui.viewmodels

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ChatVipLevelCollector(
    private val previousVipLevel: Ref.ObjectRef<Int?>,
    private val viewModel: ChatViewModel
) : FlowCollector<Int> {
    /**
     * VIP到期时：
     * 1. 如果当前模型需要VIP → 自动切换到第一个可用的免费模型
     * 2. 如果深度思考需要VIP → 自动关闭深度思考
     */
    override suspend fun emit(vipLevel: Int) {
        // Only a drop from level 1 or higher to exactly 0 counts as expiry; the first value (prev
        // null) never triggers a switch.
        val prev = previousVipLevel.element
        if (prev != null && prev >= 1 && vipLevel == 0) {
            val doll = viewModel.doll.value
            if (doll != null) {
                val freeModels = viewModel._availableModels.value
                    .filter { it.minVipLevel == 0 }
                
                // 检查当前模型（仅限非深度思考模式）
                val needSwitch = doll.isDeepThinkingEnabled ||
                        freeModels.none { it.modelId == doll.chatModel }
                
                // Switches whenever deep thinking is on, even on a free model, or when the current
                // model is not free.
                if (needSwitch) {
                    // If no free model is listed, a fixed model id is used.
                    val fallbackModel = freeModels.firstOrNull()?.modelId
                        ?: "doubao-1-5-lite-32k-250115"
                    viewModel.dollRepository.updateDoll(
                        doll.copy(
                            updatedAt = System.currentTimeMillis(),
                            chatModel = fallbackModel,
                            isDeepThinkingEnabled = false
                        )
                    )
                    // Bumping the counter after the update makes observers reload.
                    viewModel._refreshTrigger.value = viewModel._refreshTrigger.value + 1
                }
            }
        }
        // Stored on every value, so repeated 0s after expiry do not switch again.
        previousVipLevel.element = vipLevel
    }
}
