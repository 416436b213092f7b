/*
 * Sets the shared create-mode state to the literal "record"; the upload action writes "upload"
 * into the same state.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.runtime.MutableState

internal class SelectRecordModeAction(private val createMode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        createMode.value = "record"
    }
}
