/*
 * Records a CHAT action tagged with this dollId for the signed-in user, and ignores errors.
 */
package com.galderen.ai.ui.viewmodels

suspend fun ChatViewModel.recordSendMessageAction() {
    try {
        val session = loadAuthSession()
        // Skips recording when no session loads or when userId is -1.
        if (session != null && session.userId != -1) {
            taskRepository.recordAction(session.userId, com.galderen.ai.data.local.entity.ActionType.CHAT, mapOf("dollId" to dollId))
        }
    } catch (_: Exception) { }
}
