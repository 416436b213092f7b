/*
 * Runs one user-triggered dialogue turn for the given doll through the service's pet dialog
 * manager, sending the user's text and the chosen chat model, and returns the manager's output.
 */
package com.galderen.ai.service.floating

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.remote.api.PetTurnOutput

import org.json.JSONObject

internal class PerformBackendTurnOutput(
    private val service: FloatingWindowService,
    private val currentDoll: Doll,
    private val userContent: String,
    private val selectedChatModel: String
) {
    suspend operator fun invoke(): PetTurnOutput? {
        // With no dialog manager, no turn is run and the caller gets null.
        val manager = service.petDialogManager ?: return null
        // The payload is a one-key JSON object, e.g. user text "hi" becomes {"text":"hi"}.
        return manager.runTurn(
            doll = currentDoll,
            triggerType = "user",
            payload = JSONObject().put("text", userContent),
            model = selectedChatModel,
            username = "",
            password = ""
        )
    }
}
