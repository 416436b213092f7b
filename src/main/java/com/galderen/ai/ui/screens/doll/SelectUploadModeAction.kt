/*
 * Sets the shared create-mode state to the literal "upload"; the record action writes "record"
 * into the same state.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState

internal class SelectUploadModeAction(private val createMode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        createMode.value = "upload"
    }
}
