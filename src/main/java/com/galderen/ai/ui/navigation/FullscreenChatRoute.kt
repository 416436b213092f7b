/*
 * Keeps a fullscreen window showing for as long as this route is composed. The window appears on
 * entry, loads the doll's 3D model from the repository when one is set, and is hidden when the
 * route leaves composition. A polling loop notices when the window hides itself and then pops the
 * route. The Compose content is only a black backdrop.
 */
package com.galderen.ai.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.galderen.ai.di.FloatingWindowServiceEntryPoint
import com.galderen.ai.service.floating.FullscreenWindowManager
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.delay

/**
 * Route "fullscreen_chat/{dollId}": the doll full screen in the Unity window of
 * FullscreenWindowManager, with the doll's 3D model loaded. The window's close button hides it,
 * and the route then goes back; leaving the route hides the window.
 */
@Composable
internal fun FullscreenChatRoute(navController: NavHostController) {
    val dollId = destinationEntry(navController)?.arguments?.getString("dollId")
    val context = LocalContext.current
    // remember has no keys, so the window manager is created once for each time this destination
    // enters composition.
    val windowManager = remember { FullscreenWindowManager(context) }

    // Show runs once per window manager. onDispose hides it whenever the route leaves composition,
    // whether by back press or by the poll below.
    DisposableEffect(windowManager) {
        windowManager.show()
        onDispose { windowManager.hide() }
    }

    // A null dollId skips model loading, but the close-polling loop still runs.
    LaunchedEffect(dollId) {
        if (dollId != null) {
            // The repository comes from a Hilt entry point on the application context, because
            // this composable has no injected fields.
            val dollRepository = EntryPointAccessors.fromApplication(
                context.applicationContext,
                FloatingWindowServiceEntryPoint::class.java
            ).dollRepository()
            // A missing doll or a blank model3D loads nothing, and the window stays shown.
            dollRepository.getDollByIdSync(dollId)?.model3D?.takeIf { it.isNotBlank() }?.let {
                windowManager.loadDoll(it)
            }
        }
        // 窗口被自身的关闭按钮隐藏后返回上一页
        while (windowManager.isShowing()) delay(300)
        // Polling every 300 ms means the pop can follow the close button by up to about 300 ms.
        NavigationUtils.popBackStackWithDebounce(navController)
    }

    // System back uses the same debounced pop, and the resulting dispose hides the window.
    BackHandler { NavigationUtils.popBackStackWithDebounce(navController) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black))
}
