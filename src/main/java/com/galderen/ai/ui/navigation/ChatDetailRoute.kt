package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.chat.ChatScreen

/**
 * Route "chat/{dollId}" (StringType: doll ids are UUID strings). ChatScreen keys its ChatViewModel
 * by dollId, and the view model reads the same argument from its SavedStateHandle.
 */
@Composable
internal fun ChatDetailRoute(navController: NavHostController) {
    val dollId = destinationEntry(navController)?.arguments?.getString("dollId").orEmpty()
    ChatScreen(
        dollId = dollId,
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) },
        onNavigateToFullscreen = { id -> navController.navigate(AppRoutes.fullscreenChat(id)) },
        // V币充值在会员页
        onNavigateToRecharge = { navController.navigate(AppRoutes.MEMBERSHIP) },
        onNavigateToMembership = { navController.navigate(AppRoutes.MEMBERSHIP) },
        onNavigateToChatHistory = { id -> navController.navigate(AppRoutes.chatHistory(id)) }
    )
}
