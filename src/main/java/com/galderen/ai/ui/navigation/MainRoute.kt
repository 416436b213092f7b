package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.MainScreen

/** The bottom tabs in the order of their Int index in "main?tab={tab}". */
private val MAIN_TABS = listOf(AppRoutes.MESSAGE, AppRoutes.DOLLHOUSE, AppRoutes.CREATE, AppRoutes.MY)

/**
 * Route "main?tab={tab}" (IntType, default 0): the tab host, opened on the tab the index names
 * (0 消息, 1 人偶之家, 2 创建, 3 我的; anything else falls back to 消息).
 */
@Composable
internal fun MainRoute(navController: NavHostController) {
    val tab = destinationEntry(navController)?.arguments?.getInt("tab") ?: 0
    MainScreen(
        onNavigateToDollDetail = { dollId -> navController.navigate(AppRoutes.dollDetail(dollId)) },
        onNavigateToChat = { dollId -> navController.navigate(AppRoutes.chat(dollId)) },
        onNavigateToCreateDoll = { navController.navigate(AppRoutes.CREATE_DOLL) },
        onNavigateToEditProfile = { navController.navigate(AppRoutes.EDIT_PROFILE) },
        onNavigateToTaskCenter = { navController.navigate(AppRoutes.TASK_CENTER) },
        onNavigateToSettings = { navController.navigate(AppRoutes.SETTINGS) },
        onNavigateToLogout = {
            // Clear the back stack so the user cannot return to authenticated screens
            navController.navigate(AppRoutes.LOGIN) {
                popUpTo(0) { inclusive = true }
            }
        },
        onNavigateToRecharge = { navController.navigate(AppRoutes.MEMBERSHIP) },
        onNavigateToMembership = { navController.navigate(AppRoutes.MEMBERSHIP) },
        onNavigateToNotificationList = { navController.navigate(AppRoutes.NOTIFICATION_LIST) },
        onNavigateToNotificationDetail = { notification ->
            navController.navigate(AppRoutes.notificationDetail(notification.id))
        },
        initialTab = MAIN_TABS.getOrElse(tab) { AppRoutes.MESSAGE }
    )
}
