/*
 * Models one task's reward claim as idle, loading, rewarded or failed; the non-idle states carry
 * the taskId.
 */
package com.galderen.ai.ui.viewmodels

sealed class ClaimState {
    data object Idle : ClaimState()
    data class Loading(val taskId: String) : ClaimState()
    data class Success(val taskId: String, val reward: Int) : ClaimState()
    data class Error(val taskId: String, val message: String) : ClaimState()
}
