/*
 * Binds one PreviewFeature and, when invoked, stores it as the selected class feature, replacing
 * any earlier selection.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

import com.galderen.ai.dnd.PreviewFeature

class SelectClassFeatureCallback(
    private val feature: PreviewFeature,
    private val selectedClassFeature: MutableState<PreviewFeature?>,
) : () -> Unit {
    override fun invoke() {
        selectedClassFeature.value = feature

    }

}
