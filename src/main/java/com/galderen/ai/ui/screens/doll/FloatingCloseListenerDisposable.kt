/*
 * Returned from a Compose DisposableEffect so that disposing the effect unregisters the given
 * close listener from FloatingWindowStateManager.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.service.floating.FloatingWindowStateManager

class FloatingCloseListenerDisposable(
    private val listener: () -> Unit
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        FloatingWindowStateManager.unregisterCloseListener(listener)
    }
}
