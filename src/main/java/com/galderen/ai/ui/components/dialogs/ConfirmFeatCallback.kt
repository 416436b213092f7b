/*
 * Each call sends the fixed message confirm_feat through onInput.
 */
package com.galderen.ai.ui.components.dialogs

class ConfirmFeatCallback(
    private val onInput: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onInput("confirm_feat")

    }

}
