/*
 * Listener for rolling start, the finished batch result, and an AI description.
 */
package com.galderen.ai.dnd.service

interface CheckProcessorCallback {
    fun onRolling()
    fun onComplete(result: BatchCheckResult)
    fun onAiDescriptionReceived(description: String)
}
