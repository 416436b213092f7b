/*
 * Reads dollId from this destination's own back stack entry and hands it to the history screen,
 * whose back action pops with debounce.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.chat.ChatHistoryScreen

/**
 * Route "chat_history/{dollId}" (StringType argument: doll ids are UUID strings).
 */
@Composable
internal fun ChatHistoryRoute(navController: NavHostController) {
    // A missing entry or argument gives "", so the screen gets an empty id, never null.
    val dollId = destinationEntry(navController)?.arguments?.getString("dollId").orEmpty()
    ChatHistoryScreen(
        dollId = dollId,
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) }
    )
}
