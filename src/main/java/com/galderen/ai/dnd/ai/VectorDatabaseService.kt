/*
 * Tracks whether the rule embedding store has been built for the current rule version. Status,
 * version and progress are kept in private SharedPreferences, and status and progress are also
 * mirrored in two StateFlows for observers. initialize runs ruleEmbeddingService.initialize on the
 * IO dispatcher with staged progress values, and only a successful run stores COMPLETED together
 * with the current version. searchRules first starts an initialization if the stored status is not
 * COMPLETED, and getRulesForPrompt formats its top two results as prompt text. The flows start at
 * NOT_STARTED and 0 in each new instance, whatever is stored, until initialize or resetDatabase
 * sets them.
 */
package com.galderen.ai.dnd.ai

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * 向量数据库服务
 * 负责管理D&D规则的初始化
 */
@Singleton
class VectorDatabaseService @Inject constructor(
    private val context: Context,
    private val ruleEmbeddingService: RuleEmbeddingService
) {

    companion object {
        private const val TAG = "VectorDatabaseService"
        private const val PREFS_NAME = "vector_db_prefs"
        private const val KEY_INIT_STATUS = "initialization_status"
        private const val KEY_INIT_PROGRESS = "initialization_progress"
        private const val KEY_RULE_VERSION = "rule_version"
        /**
         * Changing this string makes needsInitialization true for installs that stored an older
         * version, which forces a rebuild.
         */
        private const val CURRENT_RULE_VERSION = "1.0"
    }

    /**
     * Opened lazily, so the preferences file is first read on first use rather than at
     * construction.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // 初始化状态
    enum class InitStatus {
        NOT_STARTED,      // 未开始
        IN_PROGRESS,      // 进行中
        COMPLETED,        // 已完成
        FAILED            // 失败
    }

    // 状态流
    private val _initializationStatus = MutableStateFlow<InitStatus>(InitStatus.NOT_STARTED)
    val initializationStatus: StateFlow<InitStatus> = _initializationStatus.asStateFlow()

    private val _initializationProgress = MutableStateFlow(0)
    val initializationProgress: StateFlow<Int> = _initializationProgress.asStateFlow()

    /**
     * 检查是否需要初始化
     */
    fun needsInitialization(): Boolean {
        // Status is stored as the enum name, and a missing key reads as NOT_STARTED.
        val status = prefs.getString(KEY_INIT_STATUS, InitStatus.NOT_STARTED.name)
        val version = prefs.getString(KEY_RULE_VERSION, "")

        // For example, status COMPLETED with a missing version key reads "" here, which differs
        // from "1.0", so this returns true.
        return status != InitStatus.COMPLETED.name || // 未完成初始化
                version != CURRENT_RULE_VERSION // 规则版本已更新
    }

    /**
     * 检查是否已初始化
     */
    fun isInitialized(): Boolean {
        return prefs.getString(KEY_INIT_STATUS, InitStatus.NOT_STARTED.name) == InitStatus.COMPLETED.name
    }

    /**
     * 执行初始化
     * @param showProgress 是否显示进度
     */
    suspend fun initialize(showProgress: Boolean = true): Boolean = withContext(Dispatchers.IO) {
        try {
            // 检查是否需要初始化
            if (!needsInitialization() && isInitialized()) {
                Log.d(TAG, "向量数据库已初始化，跳过")
                _initializationStatus.value = InitStatus.COMPLETED
                _initializationProgress.value = 100
                return@withContext true
            }

            Log.d(TAG, "开始初始化向量数据库...")
            _initializationStatus.value = InitStatus.IN_PROGRESS
            _initializationProgress.value = 0

            // 模拟进度更新
            if (showProgress) {
                updateProgress(10)
                delay(100)
                updateProgress(30)
                delay(100)
                updateProgress(50)
            }

            // 执行初始化
            val success = ruleEmbeddingService.initialize()

            if (showProgress) {
                updateProgress(80)
                delay(100)
            }

            if (success) {
                // 保存状态
                prefs.edit {
                    putString(KEY_INIT_STATUS, InitStatus.COMPLETED.name)
                    putString(KEY_RULE_VERSION, CURRENT_RULE_VERSION)
                    putInt(KEY_INIT_PROGRESS, 100)
                }

                _initializationStatus.value = InitStatus.COMPLETED
                _initializationProgress.value = 100

                Log.d(TAG, "向量数据库初始化完成")
                return@withContext true
            } else {
                _initializationStatus.value = InitStatus.FAILED
                Log.e(TAG, "向量数据库初始化失败")
                return@withContext false
            }

        } catch (e: CancellationException) {
            // Cancellation is rethrown so it propagates, instead of being caught below and
            // reported as FAILED.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "初始化向量数据库异常", e)
            _initializationStatus.value = InitStatus.FAILED
            return@withContext false
        }
    }

    /**
     * 更新进度
     */
    private fun updateProgress(progress: Int) {
        _initializationProgress.value = progress
        // Each step is persisted right away, so the stored progress keeps the last step reached
        // even if the run fails.
        prefs.edit { putInt(KEY_INIT_PROGRESS, progress) }
    }

    /**
     * 检索规则
     */
    suspend fun searchRules(query: String, topK: Int = 3): List<RuleSearchResult> = withContext(Dispatchers.IO) {
        try {
            // 确保已初始化
            if (!isInitialized()) {
                // Only the stored status is checked here, not the version. The result of this
                // initialization is ignored, and the search runs even if it failed.
                Log.w(TAG, "向量数据库未初始化，尝试自动初始化...")
                initialize(showProgress = false)
            }

            // 使用向量搜索
            val results = ruleEmbeddingService.retrieveRelevantRules(query, topK)

            // 转换为标准结果
            results.map { result ->
                RuleSearchResult(
                    content = result.content,
                    relevance = result.similarity,
                    category = result.category,
                    keywords = result.keywords
                )
            }

        } catch (e: Exception) {
            // Failures in initialization or retrieval collapse to an empty list, which
            // getRulesForPrompt turns into an empty string.
            Log.e(TAG, "检索规则失败", e)
            emptyList()
        }
    }

    /**
     * 获取规则用于Prompt注入
     */
    suspend fun getRulesForPrompt(query: String): String = withContext(Dispatchers.IO) {
        try {
            // Only the top two matches are used, to keep the injected prompt text short.
            val results = searchRules(query, topK = 2)

            if (results.isEmpty()) {
                return@withContext ""
            }

            val sb = StringBuilder()
            sb.append("【相关规则参考】\n")
            results.forEachIndexed { index, result ->
                sb.append("${index + 1}. [${result.category}] ")
                sb.append(result.content.take(200))  // 限制长度
                if (result.content.length > 200) sb.append("...")
                sb.append("\n\n")
            }

            sb.toString()

        } catch (e: Exception) {
            Log.e(TAG, "获取Prompt规则失败", e)
            ""
        }
    }

    /**
     * 重置数据库
     */
    suspend fun resetDatabase(): Boolean = withContext(Dispatchers.IO) {
        try {
            // 清除状态
            prefs.edit {
                putString(KEY_INIT_STATUS, InitStatus.NOT_STARTED.name)
                putInt(KEY_INIT_PROGRESS, 0)
            }

            _initializationStatus.value = InitStatus.NOT_STARTED
            _initializationProgress.value = 0

            Log.d(TAG, "向量数据库已重置")
            true
        } catch (e: Exception) {
            Log.e(TAG, "重置数据库失败", e)
            false
        }
    }

    /**
     * 获取状态文本
     */
    fun getStatusText(): String {
        // This reads the in-memory flow, not the preferences, so a new instance reports the
        // NOT_STARTED text until initialize runs.
        return when (_initializationStatus.value) {
            InitStatus.NOT_STARTED -> "未开始"
            InitStatus.IN_PROGRESS -> "初始化中 (${_initializationProgress.value}%)"
            InitStatus.COMPLETED -> "已完成"
            InitStatus.FAILED -> "初始化失败"
        }
    }

    /**
     * 规则搜索结果
     */
    data class RuleSearchResult(
        val content: String,
        val relevance: Float,
        val category: String,
        val keywords: List<String>
    )
}
