/*
 * Keeps text rule chunks with their embedding vectors in a local SQLite file and answers
 * similarity queries by scanning every stored row. initialize must succeed first: it loads the
 * embedding model if needed and creates the helper; until then addRuleChunks returns 0 and search
 * returns an empty list. Adding embeds each chunk's content and writes the vector as
 * comma-separated decimal text. Search embeds the query, reads all rows back, scores each by
 * cosine similarity, drops those under the threshold and keeps the best topK. release clears the
 * shared database and isInitialized fields, so later calls act uninitialized until initialize runs
 * again.
 */
package com.galderen.ai.dnd.service

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.galderen.ai.dnd.ai.OnnxEmbeddingService
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 向量数据库管理器 - 使用纯SQLite存储和检索向量
 * 基于OnnxEmbeddingService生成的384维向量
 * 使用余弦相似度进行相似度计算
 */
@Singleton
class VectorDatabaseManager @Inject constructor(
    private val context: Context,
    private val embeddingService: OnnxEmbeddingService
) {
    companion object {
        private const val TAG = "VectorDatabaseManager"

        // 数据库配置
        private const val DATABASE_NAME = "dnd_rules_vector.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
         * and recreates both tables and so deletes every stored chunk.
         */
        private const val DATABASE_VERSION = 1

        // 向量配置
        const val VECTOR_DIMENSION = 384

        // 搜索配置
        const val DEFAULT_TOP_K = 3
        /**
         * Compared with >= against a cosine score in the range -1 to 1, so a chunk scoring exactly
         * 0.75 is still returned.
         */
        const val DEFAULT_SIMILARITY_THRESHOLD = 0.75f
    }

    /**
     * Null until initialize succeeds and again after release; every database call goes through it
     * with a safe call.
     */
    private var database: RulesVectorDatabase? = null
    private var isInitialized = false

    /**
     * 初始化向量数据库
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始初始化向量数据库...")

            // 确保embedding模型已加载
            if (!embeddingService.isModelLoaded) {
                // Only runs when the model is not loaded yet; on failure the method returns false
                // before a helper is created, leaving both fields unchanged.
                val embeddingInitSuccess = embeddingService.initialize()
                if (!embeddingInitSuccess) {
                    Log.w(TAG, "Embedding模型加载失败，向量检索将不可用")
                    return@withContext false
                }
            }

            // 初始化数据库
            database = RulesVectorDatabase(context)
            // Creating the helper does not open the file; the file and tables are created on the
            // first writableDatabase or readableDatabase access.
            isInitialized = true

            Log.d(TAG, "向量数据库初始化成功")
            true

        } catch (e: Exception) {
            Log.e(TAG, "向量数据库初始化失败", e)
            // Reached on any exception, so isInitialized() reports false afterwards.
            isInitialized = false
            false
        }
    }

    /**
     * 检查数据库是否已初始化
     */
    fun isInitialized(): Boolean = isInitialized && database != null

    /**
     * 添加规则块到数据库
     */
    suspend fun addRuleChunks(chunks: List<RuleVectorChunk>): Int = withContext(Dispatchers.IO) {
        if (!isInitialized || database == null) {
            Log.w(TAG, "数据库未初始化，无法添加规则")
            return@withContext 0
        }

        var addedCount = 0

        for (chunk in chunks) {
            try {
                // 生成向量
                val embedding = embeddingService.generateEmbedding(chunk.content)
                // A null embedding skips the chunk without a log line, so the returned count can
                // be below chunks.size with no error shown.
                if (embedding != null) {
                    // 保存到数据库
                    database?.insertRuleChunk(chunk, embedding)
                    // Counts replacements too: adding a chunk whose id is already stored
                    // overwrites that row and still adds one.
                    addedCount++
                }
            } catch (e: Exception) {
                // One failing chunk is logged and the loop goes on with the next, so a batch is
                // never rolled back.
                Log.e(TAG, "添加规则块失败: ${chunk.id}", e)
            }
        }

        Log.d(TAG, "成功添加 $addedCount/${chunks.size} 个规则块")
        addedCount
    }

    /**
     * 搜索相似规则 - 使用余弦相似度计算
     */
    // 分数越大越相关（使用余弦计算）
    // DEFAULT_SIMILARITY_THRESHOLD= 0.75f 仅作为缺省值
    suspend fun search(
        query: String,
        topK: Int = DEFAULT_TOP_K,
        threshold: Float = DEFAULT_SIMILARITY_THRESHOLD
    ): List<RuleSearchResult> = withContext(Dispatchers.IO) {
        if (!isInitialized || database == null) {
            Log.w(TAG, "数据库未初始化，无法检索")
            return@withContext emptyList()
        }

        try {
            // 生成查询向量
            val queryEmbedding = embeddingService.generateEmbedding(query)
                ?: return@withContext emptyList()

            // 从数据库获取所有规则块
            val allChunks = database?.getAllRuleChunks() ?: emptyList()
            val results = mutableListOf<RuleSearchResult>()

            // 计算每个规则块的余弦相似度
            for (chunk in allChunks) {
                // The similarity loop walks the query vector's indices; if a stored vector is
                // shorter, indexing throws and the catch below turns the whole search into an
                // empty list.
                val similarity = calculateCosineSimilarity(queryEmbedding, chunk.embedding)

                // Filtering happens before the topK cut: with topK 3 and only two chunks at or
                // above the threshold, two results come back.
                if (similarity >= threshold) {
                    results.add(
                        RuleSearchResult(
                            id = chunk.id,
                            title = chunk.title,
                            content = chunk.content,
                            similarity = similarity,
                            source = chunk.source,
                            category = chunk.category
                        )
                    )
                }
            }

            // 按相似度降序排列并返回topK
            val sortedResults = results.sortedByDescending { it.similarity }.take(topK)

            // The log includes the full query text.
            Log.d(TAG, "检索 '$query' 找到 ${sortedResults.size} 个结果")
            sortedResults

        } catch (e: Exception) {
            Log.e(TAG, "检索失败", e)
            emptyList()
        }
    }

    /**
     * 清空数据库
     */
    suspend fun clearAll(): Boolean = withContext(Dispatchers.IO) {
        try {
            // With no helper this does nothing and the method still returns true.
            database?.clearAll()
            Log.d(TAG, "数据库已清空")
            true
        } catch (e: Exception) {
            Log.e(TAG, "清空数据库失败", e)
            false
        }
    }

    /**
     * 获取数据库统计信息
     */
    fun getStats(): VectorDatabaseStats {
        return try {
            // Gives 0 when not initialized, since database is null then.
            val totalChunks = database?.getRuleChunkCount() ?: 0
            VectorDatabaseStats(
                totalChunks = totalChunks,
                isInitialized = isInitialized,
                vectorDimension = VECTOR_DIMENSION
            )
        } catch (e: Exception) {
            // Any query failure is reported as uninitialized, whatever the flag says.
            VectorDatabaseStats(0, false, VECTOR_DIMENSION)
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        // Closing the helper closes its open connection; search and addRuleChunks then hit the
        // uninitialized guard.
        database?.close()
        database = null
        isInitialized = false
        Log.d(TAG, "向量数据库已释放")
    }

    /**
     * 计算余弦相似度
     * 余弦相似度 = (A · B) / (|A| * |B|)
     * 值越大越相关
     */
    private fun calculateCosineSimilarity(a: FloatArray, b: FloatArray): Float {
        // Sums are Double, but each product is computed in Float before being widened.
        var dotProduct = 0.0
        var magnitudeA = 0.0
        var magnitudeB = 0.0

        for (i in a.indices) {
            dotProduct += a[i] * b[i]
            magnitudeA += a[i] * a[i]
            magnitudeB += b[i] * b[i]
        }

        // 避免除零
        if (magnitudeA <= 0 || magnitudeB <= 0) {
            // A zero-length vector scores 0, which is below any positive threshold, so such a
            // chunk never passes the default 0.75.
            return 0f
        }

        // Example: a = (1, 0), b = (1, 1) gives dot 1, |a| 1, |b| about 1.414, so similarity is
        // about 0.707 and the chunk is dropped at the default threshold.
        val similarity = dotProduct / (sqrt(magnitudeA) * sqrt(magnitudeB))
        return similarity.toFloat()
    }

    /**
     * SQLite数据库帮助类
     */
    inner class RulesVectorDatabase(context: Context) : SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {

        /**
         * Runs once when the file is first opened; created_at defaults to Unix seconds and is not
         * read back by getAllRuleChunks.
         */
        override fun onCreate(db: SQLiteDatabase) {
            // 创建规则块表
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS rule_chunks (
                    id TEXT PRIMARY KEY,
                    title TEXT,
                    content TEXT NOT NULL,
                    embedding TEXT NOT NULL,
                    source TEXT,
                    category TEXT,
                    created_at INTEGER DEFAULT (strftime('%s', 'now'))
                )
            """.trimIndent())

            // 创建元数据表
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS rule_metadata (
                    key TEXT PRIMARY KEY,
                    value TEXT
                )
            """.trimIndent())

            Log.d(TAG, "数据库表创建成功")
        }

        /**
         * Drops all data rather than migrating it, so stored chunks must be added again after a
         * version change.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS rule_chunks")
            db.execSQL("DROP TABLE IF EXISTS rule_metadata")
            onCreate(db)
        }

        /**
         * 插入规则块
         */
        fun insertRuleChunk(chunk: RuleVectorChunk, embedding: FloatArray) {
            val db = writableDatabase

            // 将embedding数组转换为逗号分隔的字符串
            val embeddingString = embedding.joinToString(",") { String.format(Locale.ROOT, "%.6f", it) }

            // The string above uses Locale.ROOT so decimals always use a dot and never a comma
            // that would break the split on read; six places means 0.1234567 is stored as
            // "0.123457", so read-back vectors differ slightly from generated ones.
            val values = ContentValues().apply {
                put("id", chunk.id)
                put("title", chunk.title)
                put("content", chunk.content)
                put("embedding", embeddingString)
                put("source", chunk.source)
                put("category", chunk.category)
            }

            // CONFLICT_REPLACE deletes the old row with the same id and inserts the new one, so
            // created_at is reset too.
            db.insertWithOnConflict("rule_chunks", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }

        /**
         * 获取所有规则块
         */
        internal fun getAllRuleChunks(): List<StoredRuleChunk> {
            // Loads every row and parses every vector into memory on each search, so search cost
            // grows linearly with the chunk count.
            val chunks = mutableListOf<StoredRuleChunk>()
            val db = readableDatabase

            db.query(
                "rule_chunks",
                null, // all columns
                null, // no selection
                null, // no selection args
                null, // no group by
                null, // no having
                null  // no order by
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // toFloat throws on malformed text; the exception leaves this method and is
                    // caught by search.
                    val embeddingStr = cursor.getString(cursor.getColumnIndexOrThrow("embedding"))
                    val embedding = embeddingStr.split(",").map { it.toFloat() }.toFloatArray()

                    chunks.add(
                        StoredRuleChunk(
                            id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                            title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
                            content = cursor.getString(cursor.getColumnIndexOrThrow("content")),
                            embedding = embedding,
                            source = cursor.getString(cursor.getColumnIndexOrThrow("source")),
                            category = cursor.getString(cursor.getColumnIndexOrThrow("category"))
                        )
                    )
                }
            }

            return chunks
        }

        /**
         * 获取规则块数量
         */
        fun getRuleChunkCount(): Int {
            val db = readableDatabase
            val cursor = db.rawQuery("SELECT COUNT(*) FROM rule_chunks", null)

            cursor.use {
                if (it.moveToFirst()) {
                    return it.getInt(0)
                }
            }

            // Reached only when the count query returns no row.
            return 0
        }

        /**
         * 清空所有数据
         */
        fun clearAll() {
            // Deletes rows but keeps both tables, so inserts work afterwards without recreating
            // the schema.
            val db = writableDatabase
            db.delete("rule_chunks", null, null)
            db.delete("rule_metadata", null, null)
        }
    }


}
