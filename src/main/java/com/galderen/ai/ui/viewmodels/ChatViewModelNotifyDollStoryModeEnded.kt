/*
 * Sends the story-mode-ended notice to the doll as a best-effort system turn, and drops any
 * exception.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.model.AuthSession

suspend fun ChatViewModel.notifyDollStoryModeEnded(currentDoll: Doll, notificationContent: String, session: AuthSession) {
    try {
        val dialogText = org.json.JSONObject().put("text", notificationContent)
        // Passes chatModel's current value as preferredModel, along with the resolved API model
        // and the session credentials.
        petDialogManager.runTurn(doll = currentDoll, triggerType = "system", payload = dialogText, model = resolveApiModel(), username = session.username, password = session.password, preferredModel = chatModel.value)
    } catch (_: Exception) {
    }
}
