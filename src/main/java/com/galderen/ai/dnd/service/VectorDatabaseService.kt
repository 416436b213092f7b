/*
 * Holds rule text in memory as chunks, each with its own keyword list, and ranks chunks by how
 * many of a query's keywords they contain. initialize must succeed before search returns anything:
 * it splits the text, replaces the chunk list, rebuilds the inverted index and sets the ready
 * flag. updateRules swaps chunks by id and rebuilds the index, while clear empties both and turns
 * search off again. Tokens come from splitting on whitespace and Chinese or ASCII punctuation,
 * keeping 2 to 8 characters that are not all digits, lowercased and deduplicated.
 */
package com.galderen.ai.dnd.service

import android.content.Context
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 规则检索服务
 *
 * 核心功能：
 * 1. 内存关键词倒排索引
 * 2. 规则分块管理
 * 3. 关键词匹配检索
 * 4. 规则更新支持
 */
@Singleton
class VectorDatabaseService @Inject constructor() {

    companion object {
        private const val TAG = "VectorDatabaseService"
        private const val DB_NAME = "dnd_rules_vectors.db"
        private const val DEFAULT_TOP_K = 3
        /**
         * With a three-keyword query, two hits score 2/3 ≈ 0.67 and miss this default, so all
         * three must match.
         */
        private const val SIMILARITY_THRESHOLD = 0.7f  // 相似度阈值
    }

    private var isInitialized = false
    private var isReady = false

    // 规则块列表
    private val ruleChunks: MutableList<RuleChunk> = mutableListOf()

    // 倒排索引：词 -> 规则块下标列表
    private val keywordIndex: MutableMap<String, MutableList<Int>> = mutableMapOf()

    /**
     * 初始化向量数据库
     */
    suspend fun initialize(context: Context, rulesContent: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始初始化向量数据库...")

            // 在IO线程中完成数据处理
            val newChunks = chunkRules(rulesContent)

            // 更新数据
            ruleChunks.clear()
            ruleChunks.addAll(newChunks)
            // The index is built from the same list just copied into ruleChunks, so its stored
            // positions match ruleChunks positions.
            buildKeywordIndex(newChunks)

            isInitialized = true
            isReady = true

            Log.d(TAG, "向量数据库初始化完成，共 ${newChunks.size} 个规则块")
            true
        } catch (e: Exception) {
            Log.e(TAG, "向量数据库初始化失败", e)
            false
        }
    }

    /**
     * 检查数据库是否就绪
     */
    fun isReady(): Boolean = isReady

    /**
     * 关键词匹配检索
     * @param query 查询文本
     * @param topK 返回前K个结果
     * @param threshold 相似度阈值
     * @return List<RuleResult>
     */
    suspend fun search(
        query: String,
        topK: Int = DEFAULT_TOP_K,
        threshold: Float = SIMILARITY_THRESHOLD
    ): List<RuleResult> = withContext(Dispatchers.Default) {

        // Stays false until initialize succeeds and goes back to false after clear.
        if (!isReady) {
            Log.w(TAG, "向量数据库未就绪，返回空结果")
            return@withContext emptyList()
        }

        try {
            // 1. 提取查询关键词
            val queryKeywords = extractKeywords(query)

            // 2. 计算每个chunk的关键词匹配分数（按查询关键词数归一化）
            val scores = mutableMapOf<Int, Float>()

            // Every chunk's keyword list is scanned directly; the inverted index is not consulted
            // here.
            ruleChunks.forEachIndexed { index, chunk ->
                var matchScore = 0f
                // Both keyword lists are distinct, so each query keyword adds at most 1 to a
                // chunk's score.
                queryKeywords.forEach { keyword ->
                    if (chunk.keywords.contains(keyword)) {
                        matchScore += 1f
                    }
                }
                if (matchScore > 0) {
                    // Score is matched query keywords over the query's keyword count: 2 hits
                    // for a query with 2 keywords gives 1.0, whatever the chunk's size.
                    scores[index] = matchScore / queryKeywords.size.coerceAtLeast(1)
                }
            }

            // 3. 排序取前K个，再按阈值过滤
            val topIndices = scores.entries
                .sortedByDescending { it.value }
                .take(topK)
                .filter { it.value >= threshold }

            // 4. 构建结果
            val results = topIndices.map { (index, score) ->
                RuleResult(
                    content = ruleChunks[index].content,
                    similarity = score,
                    source = ruleChunks[index].source
                )
            }

            // Results run from highest score down; equal scores keep chunk order, because the map
            // keeps insertion order and the sort is stable.
            results
        } catch (e: Exception) {
            Log.e(TAG, "检索失败", e)
            emptyList()
        }
    }

    /**
     * 更新规则库
     * @param version 新版本号
     * @param newRules 新规则内容
     * @return 更新是否成功
     */
    suspend fun updateRules(version: String, newRules: List<RuleChunk>): Boolean = withContext(Dispatchers.IO) {
        // Replaced chunks are removed and the new ones appended at the end, so positions shift and
        // the index must be rebuilt from the full list. The version is only logged.
        try {
            Log.d(TAG, "更新规则，版本: $version，新增 ${newRules.size} 个规则块")

            // 1. 移除与新规则ID相同的旧规则
            ruleChunks.removeAll { chunk -> newRules.any { it.id == chunk.id } }

            // 2. 添加新规则
            ruleChunks.addAll(newRules)

            // 3. 重建索引
            buildKeywordIndex(ruleChunks)

            true
        } catch (e: Exception) {
            Log.e(TAG, "规则更新失败", e)
            false
        }
    }

    /**
     * 清空向量数据库
     */
    fun clear() {
        ruleChunks.clear()
        keywordIndex.clear()
        isReady = false
    }

    /**
     * 获取数据库统计信息
     */
    fun getStats(): DatabaseStats {
        // totalKeywords is the number of distinct words in the inverted index.
        return DatabaseStats(
            totalChunks = ruleChunks.size,
            totalKeywords = keywordIndex.size,
            isReady = isReady
        )
    }

    // ===== 私有方法 =====

    /**
     * 将规则内容分块
     */
    private fun chunkRules(rulesContent: String): List<RuleChunk> {
        // Text before the first "\n## " becomes section 0, with its first line as title. Ids use
        // the section index, so "intro\n## Combat\nroll" yields rule_chunk_1 titled "Combat".
        // Sections with only a title line are dropped.
        val chunks = mutableListOf<RuleChunk>()

        // 按 ## 分割（主要规则节）
        val sections = rulesContent.split("\n## ")

        sections.forEachIndexed { index, section ->
            if (section.isNotBlank()) {
                val lines = section.lines()
                val title = lines.firstOrNull()?.trim() ?: "Section $index"
                val content = lines.drop(1).joinToString("\n").trim()

                if (content.isNotBlank()) {
                    // 提取关键词
                    val keywords = extractKeywords(content)

                    chunks.add(RuleChunk(
                        id = "rule_chunk_$index",
                        title = title,
                        content = content,
                        keywords = keywords,
                        source = title
                    ))
                }
            }
        }

        return chunks
    }

    /**
     * 建立倒排索引
     */
    private fun buildKeywordIndex(chunks: List<RuleChunk>) {
        // Cleared first so that keywords from removed chunks do not survive a rebuild.
        keywordIndex.clear()

        // Stored values are positions in the list passed in, which both callers keep in the same
        // order as ruleChunks.
        chunks.forEachIndexed { index, chunk ->
            chunk.keywords.forEach { keyword ->
                keywordIndex.getOrPut(keyword) { mutableListOf() }.add(index)
            }
        }
    }

    /**
     * 提取文本关键词
     */
    private fun extractKeywords(text: String): List<String> {
        // 简化的分词：按空格和标点分割
        return text.split(Regex("[\\s\\n\\r\\t，。！？、；：\"\"''（）【】《》]+"))
            .filter { it.length >= 2 && it.length <= 8 }  // 过滤太短和太长的词
            .filter { !it.all { c -> c.isDigit() } }  // 过滤纯数字
            .map { it.lowercase() }
            .distinct()
    }
}
