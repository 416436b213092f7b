/*
 * Closes the feat detail view by setting the shared showFeatDetail flag to false.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

class CloseFeatDetailCallback(
    private val showFeatDetail: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showFeatDetail.value = false

    }

}
