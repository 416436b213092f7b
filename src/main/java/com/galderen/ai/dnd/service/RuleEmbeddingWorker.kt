/*
 * Runs the rule check under WorkManager and maps its result to success or retry.
 */
package com.galderen.ai.dnd.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RuleEmbeddingWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // 手动创建依赖
        val vectorDb = VectorDatabaseService()
        val embeddingService = RuleEmbeddingService(
            applicationContext,
            vectorDb
        )

        val success = embeddingService.processInBackground()

        return if (success) {
            Result.success()
        } else {
            Result.retry()
        }
    }
}
