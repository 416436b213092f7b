/*
 * Callback for the floating window's close notification. It logs the event, turns the switch state
 * off and sets canEnableFloating back to true so the switch can be used again.
 */
package com.galderen.ai.ui.screens.doll

import android.util.Log

class FloatingWindowClosedListener(
    private val isFloatingEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val canEnableFloating: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        Log.d("DollDetailScreen", "Received floating window closed notification")
        isFloatingEnabled.value = false
        canEnableFloating.value = true
    }
}
