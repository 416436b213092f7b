/*
 * Draws a Material 3 bar from the fixed bottomTabs list. The current route is read from the back
 * stack as Compose state, so the highlighted tab follows every navigation, including back presses.
 * A tap navigates only when the tab differs from the current route, and it uses save and restore
 * state so each tab returns to where it was left.
 */
package com.galderen.ai.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.galderen.ai.ui.navigation.AppRoutes

private data class BottomTab(val route: String, val label: String, val icon: ImageVector)

/**
 * List order is the left-to-right order of the items.
 */
private val bottomTabs = listOf(
    BottomTab(AppRoutes.MESSAGE, "消息", Icons.Filled.Chat),
    BottomTab(AppRoutes.DOLLHOUSE, "人偶之家", Icons.Filled.Home),
    BottomTab(AppRoutes.CREATE, "创建", Icons.Filled.AddCircle),
    BottomTab(AppRoutes.MY, "我的", Icons.Filled.Person)
)

/**
 * 底部导航栏：消息、人偶之家、创建、我的，高亮当前路由
 */
@Composable
fun BottomNavigationBar(navController: NavHostController) {
    val backStackEntry by navController.currentBackStackEntryAsState()
    /**
     * This is null before the graph has a destination; then no tab is highlighted.
     */
    val currentRoute = backStackEntry?.destination?.route
    NavigationBar {
        bottomTabs.forEach { tab ->
            NavigationBarItem(
                selected = currentRoute == tab.route,
                onClick = {
                    if (currentRoute != tab.route) {
                        navController.navigate(tab.route) {
                            // Pops everything above the MESSAGE entry and saves the popped state,
                            // so restoreState can bring it back when that tab is chosen again.
                            popUpTo(AppRoutes.MESSAGE) { saveState = true }
                            // Prevents a second copy of a tab's destination from being stacked on
                            // top of itself.
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                },
                icon = { Icon(tab.icon, contentDescription = tab.label) },
                label = { Text(tab.label) }
            )
        }
    }
}
