/*
 * Builds the app's Compose navigation graph by mapping route strings to screen composables. It
 * reads the auth session from UserPreferences to get a current user id, which only the task center
 * route receives. The login screen's callbacks navigate directly. Every other route hands its
 * screen the shared navController and declares its path or query arguments with types.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.ui.screens.auth.LoginScreen

/**
 * The caller must supply userPreferences. The controller and start route have defaults, so a plain
 * call opens at "login".
 */
@Composable
fun AppNavigation(
    navController: NavHostController = rememberNavController(),
    startDestination: String = "login",
    userPreferences: UserPreferences
) {
    // Because the initial value is null, the first composition sees no session and currentUserId
    // is -1. It is recomposed with the real id once the flow emits.
    val authSession by userPreferences.authSession.collectAsState(initial = null)
    // -1 when there is no signed-in session
    val currentUserId = authSession?.userId ?: -1

    // startDestination must name one of the routes registered below, such as "login" or "splash".
    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            LoginScreen(
                onNavigateMain = {
                    navController.navigate("main") {
                        // Removing login, inclusive, from the back stack means Back from main does
                        // not return to login. launchSingleTop prevents a second main on top if
                        // this runs twice. Navigating to plain "main" matches the "main?tab={tab}"
                        // route with tab = 0.
                        popUpTo("login") { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onNavigateRegister = {
                    navController.navigate("register")
                },
                onNavigateForgotPassword = {
                    navController.navigate("forgot_password")
                }
            )
        }
        composable("register") { RegisterRoute(navController) }
        composable("forgot_password") { ForgotPasswordRoute(navController) }
        // Both segments are required path arguments, so a call has the form
        // "reset_password/<phone>/<code>".
        composable(
            route = "reset_password/{phone}/{code}",
            arguments = listOf(
                navArgument("phone") { type = NavType.StringType },
                navArgument("code") { type = NavType.StringType }
            )
        ) { ResetPasswordRoute(navController) }
        composable("splash") { SplashRoute(navController) }
        // tab is an optional query argument: "main" yields 0 and "main?tab=2" yields 2.
        composable(
            route = "main?tab={tab}",
            arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 })
        ) { MainRoute(navController) }

        composable(
            "doll/{dollId}",
            arguments = listOf(navArgument("dollId") { type = NavType.StringType })
        ) { DollDetailRoute(navController) }
        composable("create_doll") { CreateDollRoute(navController) }
        composable(
            "edit_doll/{dollId}",
            arguments = listOf(navArgument("dollId") { type = NavType.StringType })
        ) { EditDollRoute(navController) }
        // This differs from the route above only by its extra segment. "edit_doll/7" matches the
        // one-argument route, and "edit_doll/7/x" matches this one.
        composable(
            "edit_doll/{dollId}/{initialStep}",
            arguments = listOf(
                navArgument("dollId") { type = NavType.StringType },
                navArgument("initialStep") { type = NavType.StringType }
            )
        ) { EditDollStepRoute(navController) }
        composable("chat/{dollId}", arguments = listOf(navArgument("dollId") { type = NavType.StringType })) { ChatDetailRoute(navController) }
        composable("chat_history/{dollId}", arguments = listOf(navArgument("dollId") { type = NavType.StringType })) { ChatHistoryRoute(navController) }
        composable("fullscreen_chat/{dollId}", arguments = listOf(navArgument("dollId") { type = NavType.StringType })) { FullscreenChatRoute(navController) }
        composable("edit_profile") { EditProfileRoute(navController) }
        // The task center is the only screen given the session-derived id, which is -1 when signed
        // out.
        composable("task_center") { TaskCenterRoute(navController, currentUserId) }
        composable("settings") { SettingsRoute(navController) }
        composable("account_security") { AccountSecurityRoute(navController) }
        composable("change_password") { ChangePasswordRoute(navController) }
        composable("change_phone") { ChangePhoneRoute(navController) }
        composable(
            "legal_document/{documentType}",
            arguments = listOf(navArgument("documentType") { type = NavType.StringType })
        ) { LegalDocumentRoute(navController) }
        composable("permission_manager") { PermissionManagerRoute(navController) }
        composable("membership") { MembershipRoute(navController) }
        composable("notification_list") { NotificationListRoute(navController) }
        // notificationId is declared as a Long, so the screen reads it as a number rather than a
        // string.
        composable(
            "notification_detail/{notificationId}",
            arguments = listOf(navArgument("notificationId") { type = NavType.LongType })
        ) { NotificationDetailRoute(navController) }
    }
}
