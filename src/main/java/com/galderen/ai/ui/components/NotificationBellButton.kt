/*
 * Wraps a bell icon in BadgedBox inside an IconButton. The badge and the accessibility text both
 * come from unreadCount.
 */
package com.galderen.ai.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 通知铃铛按钮：有未读时显示角标（超过99显示"99+"）
 */
@Composable
fun NotificationBellButton(
    unreadCount: Int,
    onClick: () -> Unit
) {
    IconButton(onClick = onClick) {
        BadgedBox(
            badge = {
                if (unreadCount > 0) {
                    Badge {
                        // For example, 5 shows "5", 99 shows "99", and 150 shows "99+".
                        Text(if (unreadCount > 99) "99+" else unreadCount.toString())
                    }
                }
            }
        ) {
            Icon(
                imageVector = Icons.Default.Notifications,
                contentDescription = if (unreadCount > 0) "通知（${unreadCount}条未读）" else "通知"
            )
        }
    }
}
