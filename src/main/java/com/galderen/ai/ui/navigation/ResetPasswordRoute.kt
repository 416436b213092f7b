/*
 * Reads phone and code from this destination's entry and passes them to the reset screen. After a
 * successful reset it returns to login, popping back to an existing login entry when there is one
 * and navigating to login otherwise.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.auth.ResetPasswordScreen

/**
 * 重置密码路由："reset_password/{phone}/{code}"
 * 参数从承载本页面的返回栈条目读取（NavHost 把它作为 ViewModelStoreOwner 提供给页面）；
 * 重置成功后回到登录页
 */
@Composable
fun ResetPasswordRoute(navController: NavHostController) {
    // Outside a NavHost the cast gives null, and phone and code both become "".
    val entry = LocalViewModelStoreOwner.current as? NavBackStackEntry
    val phone = entry?.arguments?.getString("phone").orEmpty()
    val code = entry?.arguments?.getString("code").orEmpty()

    ResetPasswordScreen(
        phone = phone,
        code = code,
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onResetSuccess = {
            // 忘记密码、重置密码都在登录页之上：弹回登录页；登录页不在返回栈时直接进入登录页
            if (!navController.popBackStack("login", inclusive = false)) {
                // This runs only when popBackStack reports no "login" entry. A successful pop has
                // already left login on top.
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    )
}
