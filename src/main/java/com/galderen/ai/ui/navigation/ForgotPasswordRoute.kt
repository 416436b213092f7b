/*
 * Connects the forgot-password screen to navigation. The phone and code it verified become
 * arguments of the reset route, and back pops with debounce.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.auth.ForgotPasswordScreen

/**
 * 忘记密码路由："forgot_password"
 * 验证通过后进入 reset_password/{phone}/{code}
 */
@Composable
fun ForgotPasswordRoute(navController: NavHostController) {
    ForgotPasswordScreen(
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onNavigateToResetPassword = { phone, code ->
            navController.navigate(AppRoutes.resetPassword(phone, code))
        }
    )
}
