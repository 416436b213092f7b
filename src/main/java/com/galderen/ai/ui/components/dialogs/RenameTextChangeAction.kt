/*
 * Text-change handler for the rename field: it stores each edit as typed, without trimming or
 * validation.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.runtime.MutableState

internal class RenameTextChangeAction(
    private val renameText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        renameText.value = it
    }
}
