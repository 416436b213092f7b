/*
 * Runs the pending-update check only once the resume counter exceeds zero.
 */
package com.galderen.ai

internal fun ResumePendingUpdateCheck(resumeCheckTrigger: androidx.compose.runtime.MutableState<Int>, CheckPendingUpdate: () -> Unit) {
    if (resumeCheckTrigger.value > 0) {
        CheckPendingUpdate()
    }
}
