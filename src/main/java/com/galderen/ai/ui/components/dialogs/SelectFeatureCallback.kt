/*
 * Binds one PreviewFeature and, when invoked, stores it in selectedFeature, replacing any earlier
 * selection.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

import com.galderen.ai.dnd.PreviewFeature

class SelectFeatureCallback(
    private val feature: PreviewFeature,
    private val selectedFeature: MutableState<PreviewFeature?>,
) : () -> Unit {
    override fun invoke() {
        selectedFeature.value = feature

    }

}
