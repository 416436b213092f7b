/*
 * Confirm action for the nickname dialog. It sends the current input to the view model's nickname
 * update, then closes the dialog.
 */
package com.galderen.ai.ui.screens.doll

import com.galderen.ai.ui.viewmodels.DollDetailViewModel

class SubmitNicknameAction(
    private val viewModel: DollDetailViewModel,
    private val nicknameInput: androidx.compose.runtime.MutableState<String>,
    private val showNicknameDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The input is sent as-is: its length is limited only by NicknameInputChangeAction, and
        // blank text is not filtered here.
        viewModel.updateNickname(nicknameInput.value)
        showNicknameDialog.value = false
    }
}
