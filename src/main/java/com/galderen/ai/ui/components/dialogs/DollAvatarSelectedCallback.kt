/*
 * Stores a picked doll avatar asset path, hides the doll avatar picker, then reports the pick
 * through onInput.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

class DollAvatarSelectedCallback(
    private val onInput: (String) -> Unit,
    private val dollSelectedAvatarUrl: MutableState<String?>,
    private val showDollAvatarPicker: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(assetPath: String) {

        dollSelectedAvatarUrl.value = assetPath
        showDollAvatarPicker.value = false
        // The message uses the doll_avatar_selected: prefix so it stays separate from plain
        // avatar_selected: messages.
        onInput("doll_avatar_selected:$assetPath")

    }

}
