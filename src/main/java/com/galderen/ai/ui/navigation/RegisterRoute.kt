/*
 * Sends a newly registered user to "main" and removes the auth screens beneath it, matching a
 * normal login.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.auth.RegisterScreen

/**
 * 注册路由："register"
 * 注册成功时已保存登录信息，和登录成功一样进入主页并移除登录页
 */
@Composable
fun RegisterRoute(navController: NavHostController) {
    RegisterScreen(
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onRegisterSuccess = {
            navController.navigate("main") {
                // Popping "login" inclusive also removes every entry above it, including this
                // register page.
                popUpTo("login") { inclusive = true }
                // Avoids a second "main" copy if main is already on top.
                launchSingleTop = true
            }
        }
    )
}
