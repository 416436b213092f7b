/*
 * Holds app-wide constants: a backend URL read from a system property on each access, TTS model,
 * output format and billing rates, a catalog of ten Chinese voices, and a table that maps older
 * voice IDs onto that catalog. mapVoiceId turns any stored ID into a usable one, and falls back to
 * "longhuhu_v3" when it cannot. getVoiceNameById builds on mapVoiceId to pick a display name from
 * the catalog, so both functions share the same fallback rules.
 */
package com.galderen.ai.util

import com.galderen.ai.data.model.Voice
import com.galderen.ai.data.model.VoiceSource

/**
 * 常量定义
 */
object Constants {

    const val APP_NAME = "Galderen AI"
    const val VERSION_NAME = "1.0.0"

    // 测试模式开关
    const val IS_TEST_MODE = false

    const val TEST_SERVER = "REMOTE_TEST"

    // Base URL for backend API (认证服务器，代理 ElevenLabs API)；系统属性 galderen.backend.url 可改指其他服务器
    val AUTH_BASE_URL: String
        get() = System.getProperty("galderen.backend.url") ?: "https://backend.example/"

    // ElevenLabs API Base URL (通过认证服务器代理)
    val ELEVENLABS_BASE_URL: String
        get() = AUTH_BASE_URL

    // ==================== ElevenLabs 通用配置 ====================
    // 语音 ID 映射 (旧 voice_id -> 中文音色 voice_id)
    val VOICE_MAPPING = mapOf(
        "XB0fDUnXU5powFXDhCwa" to "longhuhu_v3",
        "Xb7hH8MSUJpSbSDYk0k2" to "longanhuan",
        "MF3mGyEYCl7XYWbV9V6O" to "longfeifei_v3",
        "cjVigY5qzO86Huf0OWal" to "longanqin_v3",
        "21m00Tcm4TlvDq8ikWAM" to "longanling_v3",
        "EXAVITQu4vr4xnSDxMaL" to "longanya_v3",
        "WkcRFJo38X9XEP8kGExm" to "longanyang",
        "pNInz6obpgDQGcFmaJgB" to "longanshuo_v3",
        "IKne3meq5aSn9XLyUdCD" to "longanzhi_v3",
        "JBFqnCBsd6RMkjVDRZzb" to "longwangwang_v3",

        // longhuhu_v3 等 _v3 ID 不需要映射

        "ErXwobaYiN019PkySvjV" to "longanyang",
        "TxGEqnHWrfWFTfGW9XjX" to "longanshuo_v3",
        "N2lVS1w4EtoT3dr4eOWO" to "longhuhu_v3",
    )

    // ==================== 默认音色 ====================
    // 默认女声
    const val ELEVENLABS_DEFAULT_VOICE_ID = "XB0fDUnXU5powFXDhCwa"
    /**
     * Same ID as the general default; VOICE_MAPPING sends it to "longhuhu_v3", the same voice
     * mapVoiceId uses as its fallback.
     */
    const val ELEVENLABS_DEFAULT_FEMALE_VOICE_ID = "XB0fDUnXU5powFXDhCwa"
    // 默认男声
    const val ELEVENLABS_DEFAULT_MALE_VOICE_ID = "WkcRFJo38X9XEP8kGExm"

    // ==================== TTS 配置 ====================
    // 使用 v3 模型
    const val ELEVENLABS_TTS_MODEL_ID = "eleven_v3"

    // 输出格式
    const val ELEVENLABS_TTS_OUTPUT_FORMAT = "pcm_24000"

    // ==================== 中文音色 ====================
    val CACHED_CHINESE_VOICES = listOf(
        Voice(
            voiceId = "longhuhu_v3",
            name = "天真烂漫女童",
            category = "premade",
            labels = mapOf("gender" to "female", "language" to "zh", "accent" to "chinese"),
            description = "天真烂漫女童，适合儿童陪伴场景",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longanhuan",
            name = "欢脱元气女",
            category = "premade",
            labels = mapOf("gender" to "female", "language" to "zh", "accent" to "chinese"),
            description = "欢脱元气女，20-30岁，充满活力",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longfeifei_v3",
            name = "甜美娇气女",
            category = "premade",
            labels = mapOf("gender" to "female", "language" to "zh", "accent" to "chinese"),
            description = "甜美娇气女，20-25岁，甜美可爱",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longanqin_v3",
            name = "亲和活泼女",
            category = "premade",
            labels = mapOf("gender" to "female", "language" to "zh", "accent" to "chinese"),
            description = "亲和活泼女，20-25岁，亲和力十足",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longanya_v3",
            name = "高雅气质女",
            category = "premade",
            labels = mapOf("gender" to "female", "language" to "zh", "accent" to "chinese"),
            description = "高雅气质女，25-35岁，优雅知性",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longanling_v3",
            name = "思维灵动女",
            category = "premade",
            labels = mapOf("gender" to "female", "language" to "zh", "accent" to "chinese"),
            description = "思维灵动女，20-30岁，聪明灵动",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longanyang",
            name = "阳光大男孩",
            category = "premade",
            labels = mapOf("gender" to "male", "language" to "zh", "accent" to "chinese"),
            description = "阳光大男孩，20-30岁，温暖阳光",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longanshuo_v3",
            name = "干净清爽男",
            category = "premade",
            labels = mapOf("gender" to "male", "language" to "zh", "accent" to "chinese"),
            description = "干净清爽男，20-25岁，清新自然",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longanzhi_v3",
            name = "睿智轻熟男",
            category = "premade",
            labels = mapOf("gender" to "male", "language" to "zh", "accent" to "chinese"),
            description = "睿智轻熟男，25-35岁，成熟稳重",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        ),
        Voice(
            voiceId = "longwangwang_v3",
            name = "台湾少年音",
            category = "premade",
            labels = mapOf("gender" to "male", "language" to "zh", "accent" to "chinese"),
            description = "台湾少年音，6-15岁，活泼可爱",
            previewUrl = null,
            source = VoiceSource.SHARED_LIBRARY
        )
    )

    const val ELEVENLABS_VOICE_CREATION_COST_CNY = 0f

    // v3 模型计费参数
    const val ELEVENLABS_TTS_CREDITS_PER_CHAR_V3 = 1.0f  // v3: 1 credit/char
    /**
     * With 1 credit per character, a 500-character request costs 500 credits, and 500 / 1000 ×
     * 2.16 gives about 1.08 CNY.
     */
    const val ELEVENLABS_TTS_CNY_PER_1000_CREDITS = 2.16f  // RMB per 1000 credits (参考价)

    /**
     * 将旧的 voice_id 映射到对应的中文音色
     */
    fun mapVoiceId(voiceId: String?): String {
        // Checks run in a fixed order: blank input, then the _v3 suffix, then _v2, then the
        // catalog, then VOICE_MAPPING. Any ID ending in _v3 is returned unchanged, even one that
        // is not in the catalog.
        if (voiceId.isNullOrBlank()) return "longhuhu_v3"
        // v3 版本直接返回
        if (voiceId.endsWith("_v3")) return voiceId
        // v2 映射到 v3
        if (voiceId.endsWith("_v2")) {
            // replace rewrites every "_v2" in the string, not just the suffix. For example,
            // "longanqin_v2" becomes "longanqin_v3", which is in the catalog. "longanhuan_v2"
            // becomes "longanhuan_v3", which is not, because the catalog lists it without a
            // suffix, so it falls to the default.
            val v3Id = voiceId.replace("_v2", "_v3")
            // 检查缓存音色中是否存在
            CACHED_CHINESE_VOICES.forEach { voice ->
                if (voice.voiceId == v3Id) return v3Id
            }
            // Only unmatched _v2 IDs stop here. IDs with neither suffix go on to an exact catalog
            // match such as "longanyang", then to VOICE_MAPPING, then to this same default.
            return "longhuhu_v3"
        }
        // 检查直接在缓存中的 ID
        CACHED_CHINESE_VOICES.forEach { voice ->
            if (voice.voiceId == voiceId) return voiceId
        }
        // 从映射表查找
        return VOICE_MAPPING[voiceId] ?: "longhuhu_v3"
    }

    /**
     * 根据 voice id 获取音色名称
     */
    fun getVoiceNameById(voiceId: String?): String {
        if (voiceId.isNullOrBlank()) return "未知"
        // Every VOICE_MAPPING value and the fallback are catalog IDs, so the lookup below finds a
        // name for every input except a _v3 ID missing from the catalog.
        val mappedId = mapVoiceId(voiceId)
        // When the lookup misses, the caller's original ID is returned as the name. For example,
        // "abc_v3" yields "abc_v3", while an unknown "abc" maps to the default and gets that
        // voice's name.
        return CACHED_CHINESE_VOICES.find { it.voiceId == mappedId }?.name ?: voiceId
    }

    const val DATABASE_NAME = "galderen_database"
}
