/*
 * A callable object that passes the old, new and confirm fields, in that order, to the view
 * model's change-password call, with no checks here.
 */
package com.galderen.ai.ui.navigation

import com.galderen.ai.ui.viewmodels.ChangePasswordViewModel

internal class ChangePasswordSubmitAction(
    private val viewModel: ChangePasswordViewModel
) : (String, String, String) -> Unit {
    override fun invoke(oldPassword: String, newPassword: String, confirmPassword: String) {
        viewModel.changePassword(oldPassword, newPassword, confirmPassword)
    }
}
