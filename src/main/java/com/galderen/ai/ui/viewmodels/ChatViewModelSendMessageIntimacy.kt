/*
 * Adds one chat-sourced intimacy point to this doll and ignores any failure.
 */
package com.galderen.ai.ui.viewmodels

/** 聊天时增加亲密度 */
suspend fun ChatViewModel.addSendMessageIntimacy() {
    try {
        intimacyService.addIntimacy(dollId, amount = 1, source = "chat")
    } catch (_: Exception) {
    }
}
