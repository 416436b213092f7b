/*
 * Keeps D&D rule text as chunks in a Room table, each with an embedding vector, and finds the
 * chunks closest to a query. initialize must run first: it chooses ONNX mode or keyword-count
 * mode, opens the database, and either keeps the stored rows or refills them. To refill, it splits
 * the asset rulebook into overlapping chunks, or takes a built-in list when the asset is empty,
 * and stores each chunk with its vector, keywords and category. retrieveRelevantRules embeds the
 * query the same way and ranks stored chunks by cosine similarity. The mode flag lives in the
 * companion object, so every instance shares it.
 */
package com.galderen.ai.dnd.ai

import android.content.Context
import android.util.Log
import androidx.room.Room
import java.io.BufferedReader
import java.io.InputStreamReader
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 规则书向量化服务 - 支持 ONNX 智能向量化和简化向量化两种模式
 */
@Singleton
class RuleEmbeddingService @Inject constructor(
    private val context: Context,
    private val onnxEmbeddingService: OnnxEmbeddingService
) {
    /**
     * Null until initialize builds it. Retrieval returns an empty list while it is null, and
     * processAndStoreChunks dereferences it with !!, so storing only works after initialize has
     * assigned it.
     */
    private var database: RuleVectorDatabase? = null

    companion object {
        private const val TAG = "RuleEmbeddingService"
        const val SIMPLIFIED_VECTOR_DIMENSION = 128 // 简化向量维度
        /**
         * Because the two modes produce vectors of different lengths, the code tells them apart by
         * length alone, both when deciding whether to rebuild and when skipping chunks during
         * retrieval.
         */
        const val ONNX_VECTOR_DIMENSION = 384 // ONNX 向量维度

        // 是否使用 ONNX 向量化
        var useOnnxEmbedding: Boolean = false
            /**
             * Only this class can write the flag. Each initialize call reassigns it from the ONNX
             * service's result, and generateVector and VECTOR_DIMENSION read it afterwards.
             */
            private set

        // 动态获取当前向量维度
        val VECTOR_DIMENSION: Int
            get() = if (useOnnxEmbedding) ONNX_VECTOR_DIMENSION else SIMPLIFIED_VECTOR_DIMENSION

        /**
         * This is a soft limit. A chunk is closed before a paragraph that would push it past 500
         * characters, but a single paragraph longer than that is still kept whole.
         */
        private const val CHUNK_SIZE = 500 // 每块约500字符
        /**
         * The last 100 characters of each closed chunk are copied to the start of the next one.
         * The cut is by character count, so it can fall mid-word.
         */
        private const val CHUNK_OVERLAP = 100 // 块重叠字符数
        private const val TOP_K = 5 // 检索前5条最相关规则
        /**
         * Results below 0.7 cosine similarity are dropped even when that leaves fewer than topK
         * results.
         */
        private const val SIMILARITY_THRESHOLD = 0.7 // 相似度阈值
    }

    /**
     * 初始化服务 - 检查是否已有向量数据，没有则执行向量化
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.IO) {
        // Any exception returns false. database may already have been assigned by then, so
        // retrieval can still run against whatever rows were stored.
        try {
            Log.d(TAG, "开始初始化规则向量数据库...")

            // 尝试初始化 ONNX 模型
            Log.d(TAG, "尝试初始化ONNX模型...")
            useOnnxEmbedding = onnxEmbeddingService.initialize()
            if (useOnnxEmbedding) {
                Log.d(TAG, "✅ ONNX模型初始化成功，将使用384维高质量向量")
            } else {
                Log.w(TAG, "⚠️ ONNX模型初始化失败，将使用128维简化向量")
            }

            // 创建数据库
            database = Room.databaseBuilder(
                context,
                RuleVectorDatabase::class.java,
                "rule_vectors.db"
            ).build()

            // 检查是否已有向量数据
            val count = database!!.ruleChunkDao().getCount()
            // Existing rows are reused only when they were stored in the current mode; otherwise
            // the tables are cleared and the rules are embedded again.
            val storedOnnx = count > 0 && database!!.ruleChunkDao().getAllChunks()
                .any { it.vectorJson.toFloatArray().size == ONNX_VECTOR_DIMENSION }
            // A store counts as ONNX if even one row has length 384. So in ONNX mode, a store
            // mixing fallback and ONNX rows is kept as it is.
            if (count > 0 && storedOnnx != useOnnxEmbedding) {
                database!!.clearAllTables()
            } else if (count > 0) {
                Log.d(TAG, "向量数据库已存在，包含 $count 条规则块")
                // Returns without reading the asset, so edits to the rulebook are not picked up
                // while the stored mode matches.
                return@withContext true
            }

            // 首次初始化：从asset加载规则书内容并进行向量化
            Log.d(TAG, "首次初始化，加载规则书...")
            // This returns an empty string on any read failure, so a missing asset and an empty
            // file both take the built-in path.
            val ruleBookContent = loadRuleBookFromAssets()

            if (ruleBookContent.isEmpty()) {
                Log.w(TAG, "规则书内容为空，使用内置简化规则")
                initializeWithBuiltinRules()
            } else {
                initializeWithContent(ruleBookContent)
            }

            Log.d(TAG, "规则向量数据库初始化完成")
            true
        } catch (e: Exception) {
            Log.e(TAG, "初始化向量数据库失败", e)
            false
        }
    }

    /**
     * 检查是否使用 ONNX 模式
     */
    fun isUsingOnnx(): Boolean = useOnnxEmbedding

    /**
     * 从assets加载规则书
     */
    private fun loadRuleBookFromAssets(): String {
        return try {
            // The stream is decoded with the platform default charset, and both readers are closed
            // by use.
            context.assets.open("dnd_rules/dnd_5e_srd.md").use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "无法从assets加载规则书", e)
            ""
        }
    }

    /**
     * 使用内置规则初始化（当规则书内容为空时）
     */
    private suspend fun initializeWithBuiltinRules() {
        val builtinRules = generateBuiltinRules()
        // The built-in texts are stored as they are, without splitting, giving one row per entry
        // and ten rows in total.
        processAndStoreChunks(builtinRules)
    }

    /**
     * 使用规则书内容初始化
     */
    private suspend fun initializeWithContent(content: String) {
        // 将规则书内容分块
        val chunks = splitIntoChunks(content)
        processAndStoreChunks(chunks)
    }

    /**
     * 将文本分块
     */
    private fun splitIntoChunks(text: String): List<String> {
        val chunks = mutableListOf<String>()
        // Splits on blank lines and on level-2 and level-3 markdown heading starts. The heading
        // markers are removed, so each heading's text begins its own paragraph.
        val paragraphs = text.split("\n\n", "\n## ", "\n### ")

        var currentChunk = StringBuilder()

        for (paragraph in paragraphs) {
            val trimmed = paragraph.trim()
            if (trimmed.isEmpty()) continue

            // Example: the buffer holds 450 characters and the next paragraph has 80, so 530
            // exceeds 500. The 450-character chunk is emitted, the buffer restarts with its last
            // 100 characters, and after the append it holds 182. The isNotEmpty check stops an
            // oversized first paragraph from emitting an empty chunk.
            if (currentChunk.length + trimmed.length > CHUNK_SIZE && currentChunk.isNotEmpty()) {
                chunks.add(currentChunk.toString())
                // 保留重叠部分
                val overlapStart = maxOf(0, currentChunk.length - CHUNK_OVERLAP)
                currentChunk = StringBuilder(currentChunk.substring(overlapStart))
            }
            // The trailing blank line is counted in the next length check. Every stored chunk
            // therefore ends with "\n\n".
            currentChunk.append(trimmed).append("\n\n")
        }

        // Flushes the last partial chunk. Text made only of blank parts yields an empty list, and
        // nothing is stored.
        if (currentChunk.isNotEmpty()) {
            chunks.add(currentChunk.toString())
        }

        return chunks
    }

    /**
     * 处理并存储规则块
     */
    private suspend fun processAndStoreChunks(chunks: List<String>) {
        val dao = database!!.ruleChunkDao()

        // Ids are list positions, so storing again overwrites rows with the same index through the
        // DAO's REPLACE strategy.
        chunks.forEachIndexed { index, chunk ->
            try {
                // 生成向量（根据当前模式使用ONNX或简化向量）
                val vector = generateVector(chunk)

                // 提取关键词和分类
                val keywords = extractKeywords(chunk)
                val category = detectCategory(chunk)

                // 存储到数据库
                val entity = RuleChunkEntity(
                    id = index.toString(),
                    content = chunk,
                    vectorJson = vector.toJson(),
                    keywords = keywords.joinToString(","),
                    category = category,
                    createdAt = System.currentTimeMillis()
                )

                dao.insert(entity)

                // Logs at indexes 0, 50, 100 and so on.
                if (index % 50 == 0) {
                    Log.d(TAG, "已处理 ${index}/${chunks.size} 规则块 (使用${if (useOnnxEmbedding) "ONNX" else "简化"}向量)")
                }
            } catch (e: Exception) {
                // A failing chunk is only logged, and the loop goes on with the rest, so the
                // stored count can be lower than chunks.size.
                Log.e(TAG, "处理规则块 $index 失败", e)
            }
        }

        // VECTOR_DIMENSION reports the mode, not the stored lengths, since ONNX fallbacks are
        // stored with 128 values.
        Log.d(TAG, "共存储 ${chunks.size} 条规则块 (向量维度: $VECTOR_DIMENSION)")
    }

    /**
     * 生成向量 - 优先使用ONNX，失败则回退到简化方案
     */
    private suspend fun generateVector(text: String): FloatArray {
        // 如果ONNX不可用，直接使用简化方案
        if (!useOnnxEmbedding) {
            return generateSimplifiedVector(text)
        }

        // 尝试使用ONNX生成向量
        val onnxVector = onnxEmbeddingService.generateEmbedding(text)

        // Only a 384-length result is accepted. A null or other-length result falls back to the
        // keyword vector, while useOnnxEmbedding stays true, so the next call tries ONNX again.
        return if (onnxVector != null && onnxVector.size == ONNX_VECTOR_DIMENSION) {
            onnxVector
        } else {
            Log.w(TAG, "ONNX向量生成失败，回退到简化方案")
            // 如果ONNX失败，临时切换到简化方案
            val fallbackVector = generateSimplifiedVector(text)
            fallbackVector
        }
    }

    /**
     * 生成简化向量 - 基于关键词的简单向量化
     */
    private fun generateSimplifiedVector(text: String): FloatArray {
        // 使用简化向量维度
        val actualDimension = SIMPLIFIED_VECTOR_DIMENSION
        // This vector is always 128 long, so a fallback is never compared with ONNX vectors.
        val vector = FloatArray(actualDimension) { 0f }

        // 简化实现：基于词频和关键词匹配的向量

        // D&D 5e 核心关键词映射
        val keywordMapping = mapOf(
            // 属性相关
            "力量" to 0, "敏捷" to 1, "体质" to 2, "智力" to 3, "感知" to 4, "魅力" to 5,
            "检定" to 6, "豁免" to 7, "攻击" to 8, "伤害" to 9, "护甲" to 10, "命中" to 11,

            // 职业相关
            "战士" to 12, "法师" to 13, "游荡者" to 14, "牧师" to 15,
            "野蛮人" to 16, "术士" to 17, "德鲁伊" to 18,
            "圣武士" to 19, "游侠" to 20, "吟游诗人" to 21,
            "武僧" to 22, "邪术师" to 23,

            // 种族相关
            "人类" to 24, "精灵" to 25, "矮人" to 26,
            "半身人" to 27, "龙裔" to 28, "侏儒" to 29,
            "半精灵" to 30, "半兽人" to 31, "提夫林" to 32,

            // 战斗相关
            "战斗" to 33, "回合" to 34, "动作" to 35, "附赠动作" to 36,
            "反应" to 37, "先攻" to 38, "生命" to 39, "死亡" to 40,
            "治疗" to 41, "法术位" to 42,

            // 技能相关
            "侦查" to 43, "潜行" to 44, "说服" to 45,
            "欺骗" to 46, "威吓" to 47, "运动" to 48, "体操" to 49,
            "巧手" to 50, "隐匿" to 51, "奥秘" to 52, "历史" to 53,
            "自然" to 54, "宗教" to 55, "察觉" to 56, "洞悉" to 57,
            "生存" to 58, "医药" to 59, "驯兽" to 60, "调查" to 61,
            "杂技" to 62, "表演" to 63, "游说" to 64, "察觉" to 65,

            // 法术相关
            "法术" to 66, "戏法" to 67, "一环" to 68, "二环" to 69, "三环" to 70,
            "火球术" to 71, "魔法飞弹" to 72, "治疗轻伤" to 73, "护盾术" to 74,

            // 装备相关
            "武器" to 75, "护甲" to 76, "盾牌" to 77, "药水" to 78, "卷轴" to 79,
            "长剑" to 80, "短剑" to 81, "长弓" to 82, "短弓" to 83, "法杖" to 84,
            "轻甲" to 85, "中甲" to 86, "重甲" to 87,

            // 状态相关
            "中毒" to 88, "麻痹" to 89, "昏迷" to 90, "魅惑" to 91, "恐惧" to 92,
            "倒地" to 93, "束缚" to 94, "失能" to 95, "隐形" to 96,

            // 其他
            "短休" to 97, "长休" to 98, "金币" to 99, "经验" to 100,
            "升级" to 101, "熟练" to 102, "专长" to 103, "背景" to 104,
            "阵营" to 105
        )

        // 词频统计
        val lowerText = text.lowercase()
        // mapOf keeps the last value for a repeated key, so 护甲 maps to 76 and 察觉 to 65, and slots
        // 10 and 56 stay zero. The highest slot, 105, fits the vector, so slots from 106 up are
        // always zero.
        keywordMapping.forEach { (keyword, index) ->
            if (index < actualDimension) {
                // Split size minus one gives the number of non-overlapping occurrences: "攻击和攻击"
                // splits into three parts, giving 2. Matching is by substring, so "附赠动作" also
                // raises the slot for "动作", and "半精灵" also raises the slot for "精灵".
                val count = lowerText.split(keyword).size - 1
                vector[index] = count.toFloat()
            }
        }

        // 归一化
        val norm = kotlin.math.sqrt(vector.sumOf { (it * it).toDouble() }).toFloat()
        // Scales the vector to unit length: counts 3 and 4 give a norm of 5 and become 0.6 and
        // 0.8. Text with no mapped keyword stays all zero, which cosineSimilarity scores as 0, so
        // such text never passes the threshold.
        if (norm > 0) {
            for (i in vector.indices) {
                vector[i] /= norm
            }
        }

        return vector
    }

    /**
     * 提取关键词
     */
    private fun extractKeywords(text: String): List<String> {
        // Checks 22 fixed terms in list order by substring, so "半精灵" in the text also yields "精灵".
        // Each term appears at most once in the result.
        val keywords = mutableListOf<String>()

        // 提取核心D&D术语
        val dndTerms = listOf(
            "力量", "敏捷", "体质", "智力", "感知", "魅力",
            "检定", "豁免", "攻击", "伤害", "战斗", "法术",
            "战士", "法师", "游荡者", "牧师", "野蛮人",
            "人类", "精灵", "矮人", "半身人", "龙裔"
        )

        dndTerms.forEach { term ->
            if (text.contains(term)) {
                keywords.add(term)
            }
        }

        return keywords
    }

    /**
     * 检测规则分类
     */
    private fun detectCategory(text: String): String {
        // The first matching branch wins, so a chunk mentioning both 法术 and 战斗 is filed under 法术.
        // The English checks are case-sensitive substrings, so "checks" matches "check" but
        // "Class" does not match "class".
        return when {
            text.contains("职业") || text.contains("class") -> "职业"
            text.contains("种族") || text.contains("race") -> "种族"
            text.contains("法术") || text.contains("spell") -> "法术"
            text.contains("战斗") || text.contains("combat") -> "战斗"
            text.contains("装备") || text.contains("equipment") -> "装备"
            text.contains("检定") || text.contains("check") -> "检定"
            text.contains("背景") || text.contains("background") -> "背景"
            else -> "通用"
        }
    }

    /**
     * 检索相关规则 - 根据查询文本的语义相似度返回最相关的规则块
     */
    suspend fun retrieveRelevantRules(query: String, topK: Int = TOP_K): List<RuleResult> =
        withContext(Dispatchers.IO) {
            try {
                // Before initialize succeeds at building the database, this returns an empty list
                // instead of throwing.
                val dao = database?.ruleChunkDao() ?: return@withContext emptyList()

                // 生成查询向量
                val queryVector = generateVector(query)

                // 获取所有规则块
                val allChunks = dao.getAllChunks()

                // 计算相似度并排序
                val results = allChunks.mapNotNull { chunk ->
                    val chunkVector = chunk.vectorJson.toFloatArray()
                    // Chunks stored under the other mode have a different length (128 vs 384) and
                    // are skipped, not compared. A fallback vector is 128 long, so in ONNX mode it
                    // is only compared with other fallback vectors.
                    if (chunkVector.size != queryVector.size) {
                        Log.w(TAG, "向量维度不匹配: query=${queryVector.size}, chunk=${chunkVector.size}")
                        return@mapNotNull null
                    }
                    // The chunk's stored category and keywords are passed through unchanged and
                    // are not used for ranking.
                    val similarity = cosineSimilarity(queryVector, chunkVector)
                    RuleResult(
                        content = chunk.content,
                        similarity = similarity,
                        category = chunk.category,
                        keywords = chunk.keywords.split(",")
                    )
                }.filter { it.similarity >= SIMILARITY_THRESHOLD }
                    .sortedByDescending { it.similarity }
                    .take(topK)

                Log.d(TAG, "检索到 ${results.size} 条相关规则 (使用${if (useOnnxEmbedding) "ONNX" else "简化"}向量)")
                results
            } catch (e: Exception) {
                Log.e(TAG, "检索规则失败", e)
                emptyList()
            }
        }

    /**
     * 计算余弦相似度
     */
    private fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        var dotProduct = 0f
        var normA = 0f
        var normB = 0f

        // Iterates over a's length and reads b at the same index, so callers must pass arrays of
        // equal length, as retrieveRelevantRules ensures before calling.
        for (i in a.indices) {
            dotProduct += a[i] * b[i]
            normA += a[i] * a[i]
            normB += b[i] * b[i]
        }

        // If either vector is all zero, this returns 0 instead of dividing by zero.
        return if (normA > 0 && normB > 0) {
            dotProduct / (kotlin.math.sqrt(normA.toDouble()) * kotlin.math.sqrt(normB.toDouble())).toFloat()
        } else 0f
    }

    /**
     * 生成内置简化规则（当规则书内容不可用时使用）
     */
    private fun generateBuiltinRules(): List<String> {
        // Used only when the rulebook asset is empty or unreadable. Each of the ten strings
        // becomes one stored chunk.
        return listOf(
            // 能力检定规则
            """能力检定（Ability Check）
当你尝试完成一个可能失败的任务时，进行能力检定。
投掷d20，加上相关能力调整值和熟练加值（如适用）。
如果结果大于等于DC（难度等级），则成功。
DC参考：非常简单5，简单10，中等15，困难20，非常困难25，几乎不可能30。
优势：投两次d20，取较高值。
劣势：投两次d20，取较低值。""",

            // 豁免检定规则
            """豁免检定（Saving Throw）
用于抵抗法术、陷阱、毒素等有害效果。
投掷d20，加上相关能力调整值和熟练加值（如熟练）。
常见豁免：
- 力量豁免：抵抗被推撞、绊倒
- 敏捷豁免：躲避火球、陷阱
- 体质豁免：抵抗毒素、疾病
- 智力豁免：抵抗精神控制
- 感知豁免：抵抗魅惑、恐惧
- 魅力豁免：抵抗放逐、变形""",

            // 攻击检定规则
            """攻击检定（Attack Roll）
进行攻击时，投掷d20，加上相关能力调整值和熟练加值（如熟练使用该武器）。
如果结果大于等于目标AC（护甲等级），则命中。
命中后投掷伤害骰，加上能力调整值。
暴击：d20投出20，自动命中且伤害骰翻倍。
大失败：d20投出1，自动未命中。""",

            // 能力值调整值
            """能力值调整值（Ability Modifier）
计算：(能力值 - 10) / 2，向下取整。
参考表：
1: -5, 2-3: -4, 4-5: -3, 6-7: -2, 8-9: -1,
10-11: +0, 12-13: +1, 14-15: +2, 16-17: +3,
18-19: +4, 20-21: +5, 22-23: +6, 24-25: +7,
26-27: +8, 28-29: +9, 30: +10""",

            // 熟练加值
            """熟练加值（Proficiency Bonus）
基于角色等级：
1-4级: +2, 5-8级: +3, 9-12级: +4, 
13-16级: +5, 17-20级: +6
适用于：熟练技能、熟练豁免、熟练武器、熟练护甲、施法""",

            // 战斗规则
            """战斗中的行动（Combat Actions）
每回合你可以：
- 1个动作：攻击、施法、疾走、撤离、躲藏、协助等
- 1个附赠动作：某些能力允许，如副手攻击
- 1个反应：如借机攻击，在回合外使用
- 移动：移动距离不超过速度""",

            // 先攻规则
            """先攻（Initiative）
战斗开始时，所有参与者进行敏捷检定决定行动顺序。
投掷d20 + 敏捷调整值。
结果高者先行动，相同则比较敏捷值，再相同则同时行动。
 surprised（受惊）的生物不能在其第一回合行动。""",

            // 生命值与死亡
            """生命值与死亡（HP & Death）
HP降至0：陷入昏迷。
死亡豁免：HP为0时，每回合开始时投掷d20。
10+：成功1次，累计3次成功则稳定。
9-：失败1次，累计3次失败则死亡。
1：算2次失败。
20：恢复1HP并清醒。
受到攻击：直接算1次失败。
致命伤害：超额伤害等于最大HP则立即死亡。""",

            // 休息规则
            """休息（Rest）
短休（Short Rest）：至少1小时，可消耗生命骰恢复HP。
长休（Long Rest）：至少8小时，恢复所有HP和一半生命骰，恢复法术位。
长休限制：24小时内只能进行一次。""",

            // 法术相关
            """常见法术规则
法术位：有限资源，长休恢复。
戏法（Cantrip）：0环法术，无限使用。
准备法术：某些职业需要准备法术才能使用。
法术成分：言语（V）、肢体（S）、材料（M）。
施法时间：动作、附赠动作、反应、分钟、小时。
法术豁免：DC = 8 + 熟练加值 + 施法能力调整值。
法术攻击：d20 + 熟练加值 + 施法能力调整值。"""
        )
    }

    /**
     * 规则检索结果
     */
    data class RuleResult(
        val content: String,
        val similarity: Float,
        val category: String,
        val keywords: List<String>
    )
}

/**
 * FloatArray 转 JSON 字符串
 */
internal fun FloatArray.toJson(): String {
    // Writes a JSON number array that toFloatArray reads back, and this is the format stored in
    // vectorJson.
    return org.json.JSONArray(this.toList()).toString()
}

/**
 * JSON 字符串转 FloatArray
 */
internal fun String.toFloatArray(): FloatArray {
    // Any parse failure yields a 128-length zero vector. Such a row counts as non-ONNX in
    // initialize's check and scores 0 in retrieval.
    return try {
        val jsonArray = org.json.JSONArray(this)
        // Values are read as doubles and narrowed to Float.
        FloatArray(jsonArray.length()) { i ->
            jsonArray.getDouble(i).toFloat()
        }
    } catch (e: Exception) {
        // 如果解析失败，返回零向量
        FloatArray(RuleEmbeddingService.SIMPLIFIED_VECTOR_DIMENSION) { 0f }
    }
}
