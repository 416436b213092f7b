package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.model.AuthSession

/** 通知故事模式已开启 */
suspend fun ChatViewModel.notifyDollStoryModeStarted(currentDoll: Doll, notificationContent: String, session: AuthSession) {
    // Best-effort notice: failures are swallowed; unlike the end notice, no preferredModel is passed
    // to runTurn.
    try {
        val dialogText = org.json.JSONObject().put("text", notificationContent)
        petDialogManager.runTurn(doll = currentDoll, triggerType = "system", payload = dialogText, model = resolveApiModel(), username = session.username, password = session.password)
    } catch (_: Exception) {
    }
}
