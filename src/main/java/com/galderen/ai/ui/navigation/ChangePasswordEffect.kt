/*
 * Acts on the change-password state. On success it shows the message as a short toast, resets the
 * view model and leaves the screen. Any other state is ignored.
 */
package com.galderen.ai.ui.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.galderen.ai.ui.viewmodels.ChangePasswordUiState
import com.galderen.ai.ui.viewmodels.ChangePasswordViewModel

internal suspend fun changePasswordEffect(
    context: Context,
    viewModel: ChangePasswordViewModel,
    navController: NavHostController,
    uiState: State<ChangePasswordUiState>
) {
    when (val state = uiState.value) {
        is ChangePasswordUiState.Success -> {
            Toast.makeText(context, state.message, Toast.LENGTH_SHORT).show()
            // Clearing Success first means a later run of this effect will not toast or pop again.
            viewModel.resetState()
            navController.popBackStack()
        }
        else -> {}
    }
}
