/*
 * Sends a chosen feat to onInput as select_feat: followed by the feat, changing no local state.
 */
package com.galderen.ai.ui.components.dialogs

class FeatureSelectedCallback(
    private val onInput: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(feat: String) {
        onInput("select_feat:$feat")

    }

}
