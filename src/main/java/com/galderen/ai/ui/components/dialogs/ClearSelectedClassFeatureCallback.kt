/*
 * Clears the class feature selection by setting the shared state to null, so readers see no
 * selection.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

import com.galderen.ai.dnd.PreviewFeature

class ClearSelectedClassFeatureCallback(
    private val selectedClassFeature: MutableState<PreviewFeature?>,
) : () -> Unit {
    override fun invoke() {
        selectedClassFeature.value = null

    }

}
