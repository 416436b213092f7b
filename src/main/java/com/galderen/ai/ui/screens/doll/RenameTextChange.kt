/*
 * Text-change callback that copies each new value of the rename field into the shared state.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState

internal class RenameTextChange(private val renameText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        renameText.value = it
    }
}
