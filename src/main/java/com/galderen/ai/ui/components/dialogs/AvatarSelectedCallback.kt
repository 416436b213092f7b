/*
 * Stores a picked avatar asset path in shared state, hides the avatar picker, then reports the
 * pick through onInput.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

class AvatarSelectedCallback(
    private val onInput: (String) -> Unit,
    private val selectedAvatarUrl: MutableState<String?>,
    private val showAvatarPicker: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(assetPath: String) {

        selectedAvatarUrl.value = assetPath
        showAvatarPicker.value = false
        // The message is avatar_selected: followed by the path, such as avatar_selected:x.png.
        onInput("avatar_selected:$assetPath")

    }

}
