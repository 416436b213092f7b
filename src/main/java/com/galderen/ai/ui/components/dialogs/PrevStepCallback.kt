/*
 * Each call sends the fixed message prev_step through onInput.
 */
package com.galderen.ai.ui.components.dialogs

class PrevStepCallback(
    private val onInput: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onInput("prev_step")

    }

}
