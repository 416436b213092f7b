/*
 * Hides the avatar picker by setting its shared visibility flag to false, leaving the chosen
 * avatar unchanged.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

class CloseAvatarPickerCallback(
    private val showAvatarPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAvatarPicker.value = false

    }

}
