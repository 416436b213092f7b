/*
 * Hides the doll avatar picker by setting its shared flag to false, leaving the chosen avatar
 * unchanged.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

class CloseDollAvatarPickerCallback(
    private val showDollAvatarPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDollAvatarPicker.value = false

    }

}
