/*
 * Clears the feature selection by setting the shared selectedFeature state to null, so readers see
 * no selection.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

import com.galderen.ai.dnd.PreviewFeature

class ClearSelectedFeatureCallback(
    private val selectedFeature: MutableState<PreviewFeature?>,
) : () -> Unit {
    override fun invoke() {
        selectedFeature.value = null

    }

}
