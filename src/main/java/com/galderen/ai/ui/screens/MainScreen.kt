/*
 * Builds the main tabbed shell: a Scaffold whose bottom bar and NavHost share one
 * NavHostController, with four routes (message, dollhouse, create, my), each showing one screen.
 * Navigation that leaves the shell is not handled here, because each screen gets the caller's
 * callbacks passed straight through. A LaunchedEffect opens the tab named by initialTab and runs
 * again whenever that value changes.
 */
package com.galderen.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galderen.ai.data.model.Notification
import com.galderen.ai.ui.components.BottomNavigationBar
import com.galderen.ai.ui.screens.create.CreateScreen
import com.galderen.ai.ui.screens.dollhouse.DollhouseScreen
import com.galderen.ai.ui.screens.message.MessageScreen
import com.galderen.ai.ui.screens.profile.ProfileScreen

/**
 * The message, dollhouse and create tabs use the callbacks that have no default, so a caller must
 * supply them; the profile ones default to no-ops and may be left out.
 */
@Composable
fun MainScreen(
    onNavigateToDollDetail: (String) -> Unit,
    onNavigateToChat: (String) -> Unit,
    onNavigateToCreateDoll: () -> Unit,
    onNavigateToEditProfile: () -> Unit = {},
    onNavigateToTaskCenter: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onNavigateToLogout: () -> Unit = {},
    onNavigateToRecharge: () -> Unit = {},
    onNavigateToMembership: () -> Unit = {},
    onNavigateToNotificationList: () -> Unit = {},
    onNavigateToNotificationDetail: (Notification) -> Unit = {},
    initialTab: String = "message",
    navController: NavHostController = rememberNavController()
) {
    // 当 initialTab 改变时，跳转到对应 Tab
    LaunchedEffect(initialTab) {
        // Nothing to do when the requested tab is already shown; before the NavHost has its back
        // stack, that is the start destination "message". The value must be one of the routes
        // registered below, or navigate fails at runtime.
        if (initialTab != (navController.currentDestination?.route ?: "message")) {
            navController.navigate(initialTab) {
                // Popping back to message keeps tab switches from piling up entries, saveState
                // keeps the departing tab's state for restoreState to bring back, and
                // launchSingleTop stops a second copy of the same tab.
                popUpTo("message") { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // The Scaffold's innerPadding is applied to the NavHost so tab content is not drawn under the
    // bottom bar.
    Scaffold(
        bottomBar = {
            BottomNavigationBar(navController = navController)
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "message",
            modifier = Modifier.padding(innerPadding)
        ) {
            composable("message") {
                MessageScreen(onNavigateToChat = onNavigateToChat)
            }
            composable("dollhouse") {
                DollhouseScreen(
                    onNavigateToDetail = onNavigateToDollDetail,
                    onNavigateToChat = onNavigateToChat,
                    onNavigateToCreate = onNavigateToCreateDoll
                )
            }
            composable("create") {
                CreateScreen(onNavigateToCreate = onNavigateToCreateDoll)
            }
            // With the default arguments, each of the profile's eight actions does nothing until
            // the caller passes a handler.
            composable("my") {
                ProfileScreen(
                    onNavigateToEditProfile = onNavigateToEditProfile,
                    onNavigateToTaskCenter = onNavigateToTaskCenter,
                    onNavigateToSettings = onNavigateToSettings,
                    onNavigateToLogout = onNavigateToLogout,
                    onNavigateToRecharge = onNavigateToRecharge,
                    onNavigateToMembership = onNavigateToMembership,
                    onNavigateToNotificationList = onNavigateToNotificationList,
                    onNavigateToNotificationDetail = onNavigateToNotificationDetail
                )
            }
        }
    }
}
