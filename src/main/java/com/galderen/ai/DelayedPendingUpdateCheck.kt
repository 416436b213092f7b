package com.galderen.ai

/**
 * Waits two seconds, then runs the given pending-update check once.
 */
internal suspend fun DelayedPendingUpdateCheck(CheckPendingUpdate: () -> Unit) {
    kotlinx.coroutines.delay(2000L)
    CheckPendingUpdate()
}
