package com.galderen.ai.data.model

/**
 * 音色来源：账户音色或共享音色库
 */
enum class VoiceSource { ACCOUNT, SHARED_LIBRARY }

/** Voice.samples 的元素 */
class VoiceSample

/** Voice.sharing 的内容 */
class VoiceSharing

/** 共享音色分页结果 */
data class SharedVoicesResponse(
    val voices: List<Voice> = emptyList()
)
