/*
 * Ranks story-bible fragments for a player query by mixing embedding similarity with keyword hits,
 * then appends the keyword retriever's own result after them. vectorizeOnWrite embeds an entry's
 * title and upserts it into a Room table keyed by story and entry id. Retrieval embeds the query,
 * compares it with every stored vector of that story and keeps the best three. Model loading is
 * attempted once behind a mutex, and embedding or database failures fall back to the keyword-only
 * answer instead of throwing.
 */
package com.galderen.ai.dnd.ai

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.galderen.ai.dnd.service.StoryBibleManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 混合式"故事书检索"实现：关键词匹配 + ONNX 向量相似度
 *
 * 工作流程：
 * 1. 写入时（StoryBibleManager 新增章节、势力、传说）：用 OnnxEmbeddingService 生成向量，
 *    存入 story_bible_vectors 表（StoryBibleVectorDatabase）
 * 2. 检索时：为玩家行动生成查询向量，与本故事的已存向量做余弦相似度，
 *    再加上关键词命中分，取得分最高的片段
 * 3. 同时附上关键词检索器（StoryBibleKeywordRetriever）对整本故事书的检索结果
 *
 * 模型不可用（未加载、生成失败）或本故事尚无向量时，退回纯关键词检索。
 */
@Singleton
class HybridStoryBibleRetriever @Inject constructor(
    private val context: Context,
    private val storyBibleManager: StoryBibleManager,
    private val onnxEmbeddingService: OnnxEmbeddingService
) : StoryBibleRetriever {

    companion object {
        private const val TAG = "HybridStoryBibleRetriever"
        private const val DATABASE_NAME = "story_bible_vectors.db"
        private const val MAX_SEMANTIC_RESULTS = 3 // 语义片段最多条数
        private const val MAX_FRAGMENT_LENGTH = 200 // 每条片段截断长度
        /**
         * A fragment below this can still qualify through keywords: similarity 0.42 with one
         * keyword hit is kept.
         */
        private const val SIMILARITY_THRESHOLD = 0.5f // 余弦相似度阈值
        /**
         * At 0.1 per hit, a fragment at 0.55 with two hits scores 0.75 and outranks one at 0.7
         * with no hits.
         */
        private const val KEYWORD_WEIGHT = 0.1f // 每个命中关键词的加分
    }

    // 关键词检索器：负责整本故事书（世界观、主线、章节、角色图鉴）的关键词匹配与摘要兜底
    private val keywordRetriever = StoryBibleKeywordRetriever(storyBibleManager)

    /**
     * The database is opened only on the first vector read or write and reused afterwards by this
     * singleton.
     */
    private val database: StoryBibleVectorDatabase by lazy {
        Room.databaseBuilder(
            context,
            StoryBibleVectorDatabase::class.java,
            DATABASE_NAME
        ).build()
    }

    private val modelMutex = Mutex()
    /**
     * Guarded by modelMutex; once set, a failed load is not retried for the life of this instance.
     */
    private var modelChecked = false

    /**
     * 首次使用时尝试加载 ONNX 模型，只尝试一次。
     * 原生库缺失时 ONNX Runtime 抛出的是 Error（不是 Exception），这里一并接住，按"模型不可用"处理。
     */
    private suspend fun isModelReady(): Boolean = modelMutex.withLock {
        if (!modelChecked) {
            modelChecked = true
            if (!onnxEmbeddingService.isModelLoaded) {
                try {
                    onnxEmbeddingService.initialize()
                } catch (t: Throwable) {
                    Log.w(TAG, "ONNX 模型不可用，使用关键词检索", t)
                }
            }
        }
        // Read inside the lock, so concurrent callers wait for the first initialization and then
        // all see its outcome.
        onnxEmbeddingService.isModelLoaded
    }

    /**
     * Returns null both when the model is unavailable and when embedding throws, so callers handle
     * a single case.
     */
    private suspend fun embed(text: String): FloatArray? {
        if (!isModelReady()) return null
        return try {
            onnxEmbeddingService.generateEmbedding(text)
        } catch (t: Throwable) {
            Log.w(TAG, "生成向量失败", t)
            null
        }
    }

    /**
     * 写入时向量化一条故事书条目（章节、势力、传说）。
     * 同一故事内 entryId 相同的条目会被覆盖。模型不可用时跳过，不影响故事书本身的保存。
     */
    suspend fun vectorizeOnWrite(
        storyId: String,
        entryId: String,
        type: String,
        title: String
    ) = withContext(Dispatchers.IO) {
        try {
            // Only the title is embedded and stored as text, so the fragment shown at retrieval
            // time is this title.
            val vector = embed(title)
            if (vector == null) {
                Log.d(TAG, "跳过向量化（模型不可用）: $type $entryId")
                return@withContext
            }
            // The composite id keeps equal entryIds in different stories apart, while rewriting an
            // entry of the same story replaces its row.
            database.storyBibleVectorDao().upsert(
                StoryBibleVectorEntity(
                    id = "${storyId}_$entryId",
                    storyId = storyId,
                    entityType = type,
                    entityLabel = "[$type]",
                    text = title,
                    vectorJson = vector.toJson(),
                    updatedAt = System.currentTimeMillis()
                )
            )
            Log.d(TAG, "已向量化故事书条目: $type $entryId")
        } catch (e: Exception) {
            Log.e(TAG, "向量化故事书条目失败: $entryId", e)
        }
    }

    /**
     * 语义片段（向量相似度 + 关键词加分）在前，关键词检索结果在后。
     * 没有语义片段时，结果与 StoryBibleKeywordRetriever 相同。
     */
    override suspend fun retrieveRelevantBibleContext(
        storyId: String,
        userQuery: String
    ): String = withContext(Dispatchers.IO) {
        // The keyword result is computed first and is part of every return value, so a semantic
        // failure never loses it.
        val keywordContext = keywordRetriever.retrieveRelevantBibleContext(storyId, userQuery)

        val semanticFragments = try {
            findSemanticFragments(storyId, userQuery)
        } catch (e: Exception) {
            Log.e(TAG, "向量检索失败，使用关键词检索", e)
            emptyList()
        }
        // This covers a blank query, a story with no vectors, an unavailable model and no row
        // passing the filter.
        if (semanticFragments.isEmpty()) return@withContext keywordContext

        buildString {
            appendLine("=== 故事书相关片段（语义检索） ===")
            appendLine()
            semanticFragments.forEach { entity ->
                appendLine(entity.entityLabel)
                // Fragments longer than 200 characters are cut at that length with no marker.
                appendLine(entity.text.take(MAX_FRAGMENT_LENGTH))
                appendLine()
            }
            append(keywordContext)
        }
    }

    private suspend fun findSemanticFragments(
        storyId: String,
        userQuery: String
    ): List<StoryBibleVectorEntity> {
        if (userQuery.isBlank()) return emptyList()
        val dao = database.storyBibleVectorDao()
        // Counting first avoids loading the model and fetching rows when the story has no vectors.
        if (dao.countByStoryId(storyId) == 0) return emptyList()

        val queryVector = embed(userQuery) ?: return emptyList()
        val keywords = extractQueryKeywords(userQuery)

        // Every row of the story is loaded and scored in memory, so the work grows with the number
        // of stored entries.
        return dao.getByStoryId(storyId)
            .mapNotNull { entity ->
                val vector = entity.vectorJson.toFloatArray()
                // 维度不一致（如换过模型）的旧向量不参与比较
                if (vector.size != queryVector.size) return@mapNotNull null
                val similarity = onnxEmbeddingService.cosineSimilarity(queryVector, vector)
                val hits = matchScore(entity.text, keywords)
                // A row survives if it is similar enough or contains at least one query keyword:
                // 0.3 with no hits is dropped, while 0.3 with two hits scores 0.5 and stays.
                if (similarity < SIMILARITY_THRESHOLD && hits == 0) return@mapNotNull null
                entity to (similarity + KEYWORD_WEIGHT * hits)
            }
            .sortedByDescending { it.second }
            .take(MAX_SEMANTIC_RESULTS)
            .map { it.first }
    }

    /**
     * 与关键词检索器相同的切词：按空白和标点分割，保留 2-10 字、非纯数字的词。
     */
    private fun extractQueryKeywords(query: String): List<String> {
        // For "find the ancient dragon 42" this keeps find, the, ancient and dragon and drops 42
        // as digits only; Chinese text with no separators stays one token and is dropped if longer
        // than 10 characters.
        return query
            .split(Regex("[\\s，。！？、；：\"\"''（）【】《》]+"))
            .filter { it.length in 2..10 }
            .filter { !it.all { c -> c.isDigit() } }
            .map { it.lowercase() }
            .distinct()
    }

    private fun matchScore(text: String, keywords: List<String>): Int {
        val lowerText = text.lowercase()
        // Each distinct keyword counts at most once, however often it appears in the text.
        return keywords.count { lowerText.contains(it) }
    }
}
