/*
 * Closes the nickname dialog by setting its shared visibility flag to false.
 */
package com.galderen.ai.ui.screens.doll

class DismissNicknameDialogAction(
    private val showNicknameDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNicknameDialog.value = false
    }
}
