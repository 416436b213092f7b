/*
 * Keeps a vector database loaded with the rulebook text bundled as an app asset, and records in
 * private preferences which asset version was loaded and the load status. checkAndUpdateRules
 * compares the stored version with one derived from the asset, and calls initializeRules only on a
 * mismatch or when the database is not ready. initializeRules hands the asset text to
 * VectorDatabaseService and then writes the version and status. scheduleBackgroundInitialization
 * queues RuleEmbeddingWorker, which reaches the same check through processInBackground.
 */
package com.galderen.ai.dnd.service

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class RuleEmbeddingService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val vectorDatabaseService: VectorDatabaseService
) {
    companion object {
        private const val TAG = "RuleEmbeddingService"
        private const val PREFS_NAME = "dnd_rules_prefs"
        private const val KEY_RULE_VERSION = "rule_version"
        private const val KEY_INIT_STATUS = "init_status"
        private const val RULES_ASSET_PATH = "srd_rules/dnd_5e_srd.md"
        private const val WORK_TAG = "rule_embedding_work"
    }

    private val prefs by lazy { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    enum class InitStatus {
        NOT_STARTED,
        IN_PROGRESS,
        COMPLETED,
        FAILED
    }

    /**
     * 检查并更新规则
     */
    suspend fun checkAndUpdateRules(): Boolean = withContext(Dispatchers.IO) {
        try {
            val currentVersion = getSavedRuleVersion()
            val assetVersion = getAssetRuleVersion()

            Log.d(TAG, "当前规则版本: $currentVersion, Asset版本: $assetVersion")

            // 如果版本相同且数据库已初始化，跳过
            if (currentVersion == assetVersion && vectorDatabaseService.isReady()) {
                Log.d(TAG, "规则版本一致，无需更新")
                return@withContext true
            }

            // 需要初始化或更新
            Log.d(TAG, "规则版本变化或未初始化，开始更新...")
            return@withContext initializeRules(assetVersion)

        } catch (e: Exception) {
            Log.e(TAG, "规则检查失败", e)
            return@withContext false
        }
    }

    /**
     * 初始化规则
     */
    suspend fun initializeRules(version: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Set before the asset is read; every return path below replaces it with COMPLETED or
            // FAILED.
            setInitStatus(InitStatus.IN_PROGRESS)

            // 从 Asset 读取规则
            val rulesContent = readRulesFromAssets()
            if (rulesContent.isNullOrBlank()) {
                Log.e(TAG, "规则书内容为空")
                setInitStatus(InitStatus.FAILED)
                return@withContext false
            }

            // 初始化向量数据库
            val success = vectorDatabaseService.initialize(context, rulesContent)

            if (success) {
                // 保存版本信息
                saveRuleVersion(version)
                setInitStatus(InitStatus.COMPLETED)
                Log.d(TAG, "规则初始化成功，版本: $version")
                return@withContext true
            } else {
                setInitStatus(InitStatus.FAILED)
                Log.e(TAG, "规则初始化失败")
                return@withContext false
            }

        } catch (e: Exception) {
            Log.e(TAG, "规则初始化异常", e)
            setInitStatus(InitStatus.FAILED)
            return@withContext false
        }
    }

    /**
     * 执行后台处理（供 WorkManager 调用）
     */
    suspend fun processInBackground(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "后台处理规则嵌入...")
            // The worker turns a false result into a retry.
            return@withContext checkAndUpdateRules()
        } catch (e: Exception) {
            Log.e(TAG, "后台处理失败", e)
            return@withContext false
        }
    }

    /**
     * 获取初始化状态
     */
    fun getInitStatus(): InitStatus {
        val status = prefs.getString(KEY_INIT_STATUS, InitStatus.NOT_STARTED.name)
        // A missing key falls back to NOT_STARTED. A stored name that matches no constant makes
        // valueOf throw.
        return InitStatus.valueOf(status ?: InitStatus.NOT_STARTED.name)
    }

    /**
     * 获取初始化进度百分比
     */
    fun getInitProgress(): InitProgress {
        return when (getInitStatus()) {
            InitStatus.NOT_STARTED -> InitProgress(0, "未开始")
            // The 50 is fixed, not measured. FAILED reports 0, as NOT_STARTED does, and differs
            // only in its message.
            InitStatus.IN_PROGRESS -> InitProgress(50, "处理中...")
            InitStatus.COMPLETED -> InitProgress(100, "已完成")
            InitStatus.FAILED -> InitProgress(0, "初始化失败")
        }
    }

    /**
     * 检查规则是否就绪
     */
    fun isReady(): Boolean {
        // The persisted status alone is not enough: it can say COMPLETED while the database
        // reports not ready.
        return getInitStatus() == InitStatus.COMPLETED && vectorDatabaseService.isReady()
    }

    /**
     * 调度后台初始化任务
     */
    fun scheduleBackgroundInitialization() {
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .build()

        val workRequest = OneTimeWorkRequestBuilder<RuleEmbeddingWorker>()
            .setConstraints(constraints)
            .addTag(WORK_TAG)
            .build()

        // With KEEP, unique work under this name that is still pending or running is left alone
        // and this request is dropped, so repeated calls queue no duplicates.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_TAG,
            ExistingWorkPolicy.KEEP,
            workRequest
        )

        Log.d(TAG, "已调度后台初始化任务")
    }

    /**
     * 取消后台任务
     */
    fun cancelBackgroundWork() {
        // This works because the request was also tagged with WORK_TAG.
        WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
    }

    // ==================== 私有方法 ====================

    private fun readRulesFromAssets(): String? {
        return try {
            context.assets.open(RULES_ASSET_PATH).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "读取规则书失败", e)
            null
        }
    }

    private fun getSavedRuleVersion(): String {
        // On first run this is empty, which matches neither a length string nor "unknown", so the
        // first check always loads.
        return prefs.getString(KEY_RULE_VERSION, "") ?: ""
    }

    private fun getAssetRuleVersion(): String {
        // 使用 Asset 文件大小作为版本号
        return try {
            // The asset's byte length serves as the version, so a 48213-byte file gives "48213"
            // and only a change in length counts as new. If openFd throws, "unknown" is used and
            // gets stored after a successful load.
            context.assets.openFd(RULES_ASSET_PATH).use { it.length.toString() }
        } catch (e: Exception) {
            Log.e(TAG, "获取Asset版本失败", e)
            "unknown"
        }
    }

    private fun saveRuleVersion(version: String) {
        prefs.edit().putString(KEY_RULE_VERSION, version).apply()
    }

    private fun setInitStatus(status: InitStatus) {
        prefs.edit().putString(KEY_INIT_STATUS, status.name).apply()
    }
}
