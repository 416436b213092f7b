/*
 * Callable action that sets the held Boolean state to true whenever invoked; repeated calls leave
 * it true.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

internal class ShowFeatDetailAction(private val showFeatDetailDelegate: MutableState<Boolean>) :
    Function0<Unit> {
    override operator fun invoke() {
        showFeatDetailDelegate.value = true
    }
}
