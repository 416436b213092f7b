/*
 * Runs the repository's cloud sync for the view model, logging and swallowing ordinary exceptions.
 */
package com.galderen.ai.ui.viewmodels

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

// Sync failures are only logged, never propagated.
internal suspend fun CreateDollViewModel.syncDollsWithCloudQuietly() {
    try {
        dollRepository.syncDollsWithCloud()
    } catch (e: CancellationException) {
        // Rethrown so cancellation still stops the calling coroutine instead of being absorbed by
        // the generic catch below.
        throw e
    } catch (e: Exception) {
        Log.w("CreateDollViewModel", "人偶同步到云端失败: ${e.message}")
    }
}
