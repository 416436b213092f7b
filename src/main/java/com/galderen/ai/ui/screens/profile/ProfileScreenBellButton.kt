/*
 * Draws the notification bell in a row with the current unread count and toggles the notification
 * dropdown on click.
 */
package com.galderen.ai.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.galderen.ai.ui.components.NotificationBellButton
import com.galderen.ai.ui.screens.notification.NotificationViewModel

@Composable
internal fun RowScope.ProfileScreenBellButton(
	notificationViewModel: NotificationViewModel,
	unreadCount: State<Int>,
	showNotificationDropdown: MutableState<Boolean>,
) {
	// Reading the State here subscribes this composable, so it recomposes when the count changes.
	val unreadCount0: Int = unreadCount.value
	NotificationBellButton(
		unreadCount = unreadCount0,
		onClick = remember(
			notificationViewModel,
		) {
			// Remembered with only the view model as key, so a different dropdown state alone does
			// not rebuild this handler.
			ProfileScreenBellClick(notificationViewModel, showNotificationDropdown)
		},
	)
}
