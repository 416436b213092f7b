/*
 * Hosts the change-password screen with a Hilt view model. Each new uiState value restarts
 * changePasswordEffect, which receives the context, view model, nav controller and state holder.
 * Back and submit are action objects remembered per navController and viewModel, so they keep the
 * same identity across recompositions.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.settings.ChangePasswordScreen
import com.galderen.ai.ui.viewmodels.ChangePasswordViewModel

/**
 * 修改密码路由："change_password"
 * 成功时 changePasswordEffect 提示、重置状态并返回上一页
 */
@Composable
fun ChangePasswordRoute(navController: NavHostController) {
    val context = LocalContext.current
    val viewModel: ChangePasswordViewModel = hiltViewModel()
    val uiState = viewModel.uiState.collectAsState()

    // Keyed on the state value, so an unequal new state cancels the running effect and starts it
    // again, while an equal state leaves it running.
    LaunchedEffect(uiState.value) {
        changePasswordEffect(context, viewModel, navController, uiState)
    }

    ChangePasswordScreen(
        uiState = uiState.value,
        onBack = remember(navController) { ChangePasswordBackAction(navController) },
        onSubmit = remember(viewModel) { ChangePasswordSubmitAction(viewModel) }
    )
}
