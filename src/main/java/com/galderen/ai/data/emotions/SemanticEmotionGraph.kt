/*
 * Keeps an in-memory registry of emotion nodes placed on a valence–arousal plane, split across
 * three mutable maps (base, important, general) that lookups merge again on every call. An alias
 * map sends removed general emotions to their base emotion, and getEmotion, getDisplayName and
 * getIcon check aliases before direct entries. addEmotion creates a general node from the base or
 * important key with the closest spelling, copies its coordinates with a random shift, and records
 * a translation. cleanupGeneralEmotions later drops the least-used general nodes and leaves
 * aliases behind, and incrementUseCount raises a node's count so it is kept longer. All of this
 * state sits in one shared object held in plain mutable maps.
 */
package com.galderen.ai.data.emotions

import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * 语义情绪图谱
 *
 * 三层设计：
 * - 基础情绪（硬编码）：喜悦、生气、伤心等8种
 * - 重要情绪（预创建）：开心、兴奋、忧郁等
 * - 一般情绪（动态生成）：运行时添加
 *
 * 情绪之间通过二维情感空间连接：效价（Valence）和唤醒度（Arousal）
 */
object SemanticEmotionGraph {

    // ==================== 基础情绪（硬编码，8种）====================

    val baseEmotions = mutableMapOf(
        "joy" to EmotionNode("joy", "喜悦", valence = 0.8f, arousal = 0.5f, source = "base"),
        "angry" to EmotionNode("angry", "生气", valence = -0.6f, arousal = 0.8f, source = "base"),
        "sad" to EmotionNode("sad", "伤心", valence = -0.7f, arousal = -0.3f, source = "base"),
        "fear" to EmotionNode("fear", "害怕", valence = -0.8f, arousal = 0.7f, source = "base"),
        "surprise" to EmotionNode("surprise", "惊讶", valence = 0.0f, arousal = 0.9f, source = "base"),
        "disgust" to EmotionNode("disgust", "厌恶", valence = -0.5f, arousal = 0.3f, source = "base"),
        "missing_you" to EmotionNode("missing_you", "想念你", valence = 0.3f, arousal = -0.2f, source = "base"),
        "worried" to EmotionNode("worried", "担心", valence = -0.5f, arousal = 0.2f, source = "base")
    )

    // ==================== 重要情绪（预创建，保护不删除）====================

    val importantEmotions = mutableMapOf(
        "happy" to EmotionNode("happy", "开心", valence = 0.8f, arousal = 0.5f, source = "important", baseEmotion = "joy"),
        "excited" to EmotionNode("excited", "兴奋", valence = 0.9f, arousal = 0.9f, source = "important", baseEmotion = "joy"),
        "relaxed" to EmotionNode("relaxed", "放松", valence = 0.0f, arousal = 0.0f, source = "important", baseEmotion = "joy"),
        "depressed" to EmotionNode("depressed", "抑郁", valence = -0.9f, arousal = -0.8f, source = "important", baseEmotion = "sad"),
        "lonely" to EmotionNode("lonely", "孤独", valence = -0.6f, arousal = -0.4f, source = "important", baseEmotion = "sad"),
        "embarrassed" to EmotionNode("embarrassed", "尴尬", valence = -0.3f, arousal = 0.4f, source = "important", baseEmotion = "surprise")
    )

    // ==================== 一般情绪（动态生成，会被清理）====================

    val generalEmotions = mutableMapOf<String, EmotionNode>()

    // ==================== 别名映射 ====================

    val emotionAliases = mutableMapOf<String, String>()

    // ==================== 情绪翻译映射 ====================

    val emotionTranslations = mutableMapOf(
        // 基础情绪
        "joy" to "喜悦",
        "angry" to "生气",
        "sad" to "伤心",
        "fear" to "害怕",
        "surprise" to "惊讶",
        "disgust" to "厌恶",
        "missing_you" to "想念你",
        "worried" to "担心",

        // 重要情绪
        "happy" to "开心",
        "excited" to "兴奋",
        "relaxed" to "放松",
        "depressed" to "抑郁",
        "lonely" to "孤独",
        "embarrassed" to "尴尬"
    )

    // ==================== 情绪表情符号映射 ====================

    val emotionIcons = mapOf(
        // 重要情绪
        "happy" to "😄",
        "excited" to "🤩",
        "relaxed" to "😌",
        "depressed" to "😞",
        "lonely" to "🥺",
        "embarrassed" to "😳",

        // 基础情绪
        "joy" to "😊",
        "angry" to "😠",
        "sad" to "😢",
        "fear" to "😨",
        "surprise" to "😲",
        "disgust" to "🤢",
        "missing_you" to "🥺",
        "worried" to "😟"
    )

    // ==================== 核心方法 ====================

    /**
     * 获取所有情绪（合并所有来源）
     */
    fun getAllEmotions(): Map<String, EmotionNode> {
        // A fresh merged map is built on each call, which getDistance and the callers that loop
        // over it repeat many times. On a duplicate key the later source wins (general over
        // important over base), because toMap keeps the last pair; addEmotion refuses existing
        // names, so this happens only when the public maps are edited directly.
        return mapOf(
            "base" to baseEmotions,
            "important" to importantEmotions,
            "general" to generalEmotions
        ).flatMap { (_, nodes) -> nodes.map { it.key to it.value } }.toMap()
    }

    /**
     * 获取情绪节点（考虑别名）
     */
    fun getEmotion(name: String): EmotionNode? {
        // 1. 检查别名
        emotionAliases[name]?.let {
            // The alias check uses the name exactly as given, while the direct lookup below
            // lowercases it. An alias whose target is missing returns null and does not fall
            // through to the direct lookup.
            return getAllEmotions()[it]
        }

        // 2. 直接查找
        return getAllEmotions()[name.lowercase()]
    }

    /**
     * 获取情绪显示名称（中文）
     */
    fun getDisplayName(emotion: String): String {
        // Lowercasing first means aliases are matched case-insensitively here, unlike in
        // getEmotion.
        val name = emotion.lowercase()

        // 1. 检查别名映射
        val aliasName = emotionAliases[name]
        if (aliasName != null) {
            val translation = emotionTranslations[aliasName]
            if (translation != null) return translation
            // Reached only when the alias target has no translation; capitalize upper-cases just
            // the first letter, so a target "foo" gives "Foo".
            return aliasName.capitalize()
        }

        // 2. 直接查找翻译
        val translation = emotionTranslations[name]
        // Also holds the translations that addEmotion writes, so added general emotions normally
        // resolve here and step 4 runs only for node keys missing from emotionTranslations.
        if (translation != null) return translation

        // 3. 动态生成简单翻译（如果有模式）
        val simpleTranslation = getSimpleTranslation(name)
        // This fixed table is checked before the nodes, so it applies even to names that were
        // never added.
        if (simpleTranslation != null) return simpleTranslation

        // 4. 从节点获取
        val node = getAllEmotions()[name]
        if (node != null) {
            // 如果是生成的情绪且显示名与名称相同，自动格式化
            return if (node.source == "general" && node.displayName == name) {
                // For example "deep_calm" becomes "Deep calm"; only the first character is
                // capitalized.
                name.replace("_", " ").capitalize()
            } else {
                node.displayName
            }
        }

        // 5. 默认返回格式化后的名称
        return name.replace("_", " ").capitalize()
    }

    /**
     * 简单情绪翻译映射（备用）
     */
    private fun getSimpleTranslation(emotionName: String): String? {
        // The table is rebuilt on every call and expects an already lowercased key.
        val simpleTranslations = mapOf(
            "shocked" to "震惊",
            "panicked" to "惊慌",
            "concerned" to "关切",
            "relieved" to "释然",
            "alarmed" to "警觉",
            "playful" to "俏皮",
            "gently" to "温柔",
            "urgent" to "急切",
            "scared" to "害怕",
            "terrified" to "恐惧",
            "anxious" to "焦虑",
            "nervous" to "紧张",
            "calm" to "平静",
            "peaceful" to "平和",
            "delighted" to "欣喜",
            "thrilled" to "激动",
            "content" to "满足",
            "satisfied" to "满意",
            "frustrated" to "沮丧",
            "disappointed" to "失望",
            "annoyed" to "恼怒",
            "irritated" to "烦躁",
            "jealous" to "嫉妒",
            "envious" to "羡慕",
            "proud" to "自豪",
            "confident" to "自信",
            "hopeful" to "充满希望",
            "grateful" to "感激",
            "guilty" to "内疚",
            "ashamed" to "羞愧",
            "bored" to "无聊",
            "tired" to "疲倦",
            "sleepy" to "困倦",
            "energetic" to "精力充沛",
            "curious" to "好奇",
            "confused" to "困惑"
        )

        return simpleTranslations[emotionName]
    }

    /**
     * 获取情绪表情符号
     */
    fun getIcon(emotion: String): String {
        // Lowercasing is needed because the keys in emotionIcons and in the maps are all
        // lowercase.
        val name = emotion.lowercase()

        // 1. 直接查找表情映射
        emotionIcons[name]?.let { return it }

        // 2. 从情绪节点获取
        val node = getEmotion(name) ?: return "😌"

        // 3. 只有一般情绪才映射到最近的基础表情
        if (node.source == "general") {
            // 尝试根据情绪关系映射到基础表情
            val candidates = baseEmotions.keys + importantEmotions.keys
            // With the shipped maps this is 14 candidates, each costing a getDistance call.
            // minByOrNull keeps the first minimum, and base keys come before important ones in the
            // set. A general node copied from "happy" with zero offset is 0 away from both joy and
            // happy, so it gets joy's icon.
            val nearest = candidates.map { it to getDistance(name, it) }
                .minByOrNull { it.second }
            // Every shipped candidate has an icon, so the fallback branch matters only if the maps
            // are changed.
            return if (nearest != null && nearest.first in emotionIcons) {
                emotionIcons[nearest.first] ?: "😌"
            } else {
                "😌"
            }
        }

        // 4. 默认返回平静表情
        return "😌"
    }

    // ==================== 情绪关系计算 ====================

    /**
     * 计算两个情绪之间的情感距离（Euclidean distance in valence-arousal space）
     * 任一情绪不存在时返回 Float.MAX_VALUE
     */
    fun getDistance(emotion1: String, emotion2: String): Float {
        // Both lookups go through getEmotion, so aliases resolve. An unknown name gives
        // Float.MAX_VALUE, which sorts last in the callers.
        val node1 = getEmotion(emotion1) ?: return Float.MAX_VALUE
        val node2 = getEmotion(emotion2) ?: return Float.MAX_VALUE

        val dv = node1.valence - node2.valence
        val da = node1.arousal - node2.arousal
        // For example, joy (0.8, 0.5) and sad (-0.7, -0.3) give dv 1.5 and da 0.8, so sqrt(2.25 +
        // 0.64) = 1.7. Within the [-1, 1] square the largest possible distance is about 2.83.
        return sqrt(dv * dv + da * da)
    }

    /**
     * 获取最相近的情绪
     */
    fun getNearestEmotions(current: String, n: Int = 5): List<Pair<String, Float>> {
        val currentName = current.lowercase()
        // Only the exact lowercased name is excluded. Alias keys are never listed because they are
        // not in the merged map.
        val allNames = getAllEmotions().keys.filter { it != currentName }

        // If current is unknown, every distance is MAX_VALUE, and the stable sort returns the
        // first n keys in merged-map order. A negative n makes take throw.
        return allNames.map { it to getDistance(current, it) }
            .sortedBy { it.second }
            .take(n)
    }

    // ==================== 情绪动态管理 ====================

    /**
     * 添加新情绪
     */
    fun addEmotion(name: String, displayName: String? = null) {
        val lowerName = name.lowercase()

        // 检查是否已存在
        if (getAllEmotions().containsKey(lowerName)) {
            // An existing name in any layer is left unchanged, and the displayName argument is
            // ignored.
            return
        }

        // 找到名称最相似的基础情绪作为默认值
        val baseMap = baseEmotions + importantEmotions
        var nearestBase = "relaxed"  // 默认回落到放松
        var minDistance = Float.MAX_VALUE

        // The nearest key is chosen by spelling, not by meaning: the distance is 1 minus the
        // string similarity, and the strict comparison keeps the first key on a tie. For "joyful",
        // the key "joy" is a substring, giving 0.8 and a distance of 0.2.
        baseMap.forEach { (key, _) ->
            val distance = 1 - calculateStringSimilarity(lowerName, key)
            if (distance < minDistance) {
                minDistance = distance
                nearestBase = key
            }
        }

        // Every distance is at most 1, so the first key always replaces the initial value when
        // baseMap is non-empty. The assertion holds as long as nearestBase stays a key of baseMap.
        val baseNode = baseMap[nearestBase]!!

        // 新情绪继承最近基础情绪的情感值，并微调让它略有差异（效价与唤醒度使用同一偏移）
        val randomOffset = (Random.nextFloat() - 0.5f) * 0.3f

        // The offset lies in [-0.15, 0.15) and shifts both axes equally, so the node moves along
        // the diagonal. From excited (0.9, 0.9) with an offset of 0.15, both values clamp to 1.0.
        // A child of an important node inherits that node's baseEmotion (for example excited gives
        // joy), while a child of a base node takes the base key itself.
        val newNode = EmotionNode(
            name = lowerName,
            displayName = displayName ?: generateSimpleTranslation(lowerName, nearestBase),
            valence = (baseNode.valence + randomOffset).coerceIn(-1f, 1f),
            arousal = (baseNode.arousal + randomOffset).coerceIn(-1f, 1f),
            source = "general",
            baseEmotion = baseNode.baseEmotion ?: nearestBase
        )

        generalEmotions[lowerName] = newNode
        // Removing the alias lets a name that was cleaned up earlier resolve to this new node
        // again; otherwise getEmotion's alias check would still return the old base target.
        emotionAliases.remove(lowerName)

        // 更新翻译映射（使用自动生成的翻译）
        emotionTranslations[lowerName] = newNode.displayName
    }

    /**
     * 生成简单翻译（根据最近基础情绪）
     */
    private fun generateSimpleTranslation(emotionName: String, nearestEmotion: String): String {
        // 如果基础情绪有翻译，基于它生成
        val baseDisplay = emotionTranslations[nearestEmotion] ?: nearestEmotion

        // 简单的修饰词生成
        val modifiers = mapOf(
            "shocked" to "震惊",
            "panicked" to "惊慌",
            "concerned" to "关切",
            "urgent" to "急切",
            "scared" to "害怕",
            "terrified" to "恐惧",
            "anxious" to "焦虑",
            "nervous" to "紧张",
            "calm" to "平静",
            "peaceful" to "平和",
            "delighted" to "欣喜",
            "thrilled" to "激动",
            "content" to "满足",
            "satisfied" to "满意",
            "frustrated" to "沮丧",
            "disappointed" to "失望",
            "annoyed" to "恼怒",
            "irritated" to "烦躁",
            "jealous" to "嫉妒",
            "envious" to "羡慕",
            "proud" to "自豪",
            "confident" to "自信",
            "hopeful" to "充满希望",
            "grateful" to "感激",
            "guilty" to "内疚",
            "ashamed" to "羞愧",
            "bored" to "无聊",
            "tired" to "疲倦",
            "sleepy" to "困倦",
            "energetic" to "精力充沛",
            "curious" to "好奇",
            "confused" to "困惑"
        )

        // An unlisted name falls back to the nearest emotion's translation, so "joyful" is shown
        // as 喜悦.
        modifiers[emotionName]?.let { return it }

        // 否则使用基础情绪翻译
        return baseDisplay
    }

    /**
     * 相似度计算（编辑距离）
     */
    private fun calculateStringSimilarity(s1: String, s2: String): Float {
        if (s1 == s2) return 1f
        // A substring match in either direction scores a fixed 0.8 before the edit distance is
        // tried.
        if (s2.contains(s1) || s1.contains(s2)) return 0.8f

        // 简单编辑距离
        val distance = levenshteinDistance(s1, s2)
        val maxLen = max(s1.length, s2.length).toFloat()
        // For "angry" vs "angrily", the distance is 2 and the longer length is 7, so the
        // similarity is 1 - 2/7 ≈ 0.71.
        return (1 - distance / maxLen).coerceIn(0f, 1f)
    }

    private fun levenshteinDistance(s1: String, s2: String): Int {
        val dp = Array(s1.length + 1) { IntArray(s2.length + 1) }

        for (i in 0..s1.length) dp[i][0] = i
        for (j in 0..s2.length) dp[0][j] = j

        for (i in 1..s1.length) {
            for (j in 1..s2.length) {
                // dp[i][j] holds the edit distance between the first i chars of s1 and the first j
                // chars of s2. Insertion, deletion and substitution each cost 1, and a matching
                // character costs nothing.
                dp[i][j] = if (s1[i - 1] == s2[j - 1]) dp[i - 1][j - 1]
                else minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + 1)
            }
        }

        return dp[s1.length][s2.length]
    }

    /**
     * 清理一般情绪（使用频率低的情绪）
     */
    fun cleanupGeneralEmotions(maxCount: Int = 20) {
        // Nothing is removed at or below the limit; with 23 general nodes and maxCount 20, three
        // are removed.
        if (generalEmotions.size <= maxCount) return

        // 简单策略：删除使用次数最少的（基于用量计数）
        val toRemove = generalEmotions.entries
            .sortedBy { it.value.useCount }
            .take(generalEmotions.size - maxCount)

        // Lowest useCount goes first, and ties keep map order because sortedBy is stable. toRemove
        // is a separate list, so removing from the map inside this loop does not disturb the
        // iteration.
        toRemove.forEach { (key, node) ->
            // 删除后，别名映射指向其基础情绪
            node.baseEmotion?.let { baseName ->
                emotionAliases[key] = baseName
            }
            // Afterwards getEmotion(key) returns the base node and getDisplayName shows the base's
            // translation. A later addEmotion of the same name creates a fresh node with useCount
            // 0.
            generalEmotions.remove(key)
        }
    }

    /**
     * 增加情绪使用计数（避免被清理）
     */
    fun incrementUseCount(emotion: String) {
        val name = emotion.lowercase()
        // Only general nodes are counted; base or important names and alias keys are ignored. The
        // count is changed in place on the shared node.
        generalEmotions[name]?.let { node ->
            node.useCount++
        }
    }

    /**
     * 获取性格对应的初始情绪
     */
    fun getInitialEmotionByPersonality(personality: String): String {
        // Lowercasing does not change these Chinese labels. Every result is a key in the shipped
        // base or important maps, and any unmatched personality gets relaxed.
        return when (personality.lowercase()) {
            "活泼", "开朗" -> "excited"
            "内向", "平静", "温柔" -> "relaxed"
            "傲娇", "冷娇" -> "embarrassed"
            "腹黑", "病娇" -> "depressed"
            "元气" -> "excited"
            "孤独", "寂寞" -> "lonely"
            "生气", "暴躁" -> "angry"
            "冒失", "天然呆" -> "surprise"
            "快乐", "开心" -> "happy"
            "害羞", "腼腆" -> "embarrassed"
            else -> "relaxed"  // 默认初始情绪
        }
    }

    /**
     * 情绪节点数据结构
     */
    data class EmotionNode(
        val name: String,
        val displayName: String,
        val valence: Float,      // 效价：积极(+1) ~ 消极(-1)
        val arousal: Float,      // 唤醒度：激动(+1) ~ 平静(-1)
        val source: String,      // base=基础, important=重要, general=一般
        val baseEmotion: String? = null,
        var useCount: Int = 0    // 使用计数，用于清理判断
    )
}
