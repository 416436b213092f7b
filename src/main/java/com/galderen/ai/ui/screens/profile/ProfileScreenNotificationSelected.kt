/*
 * Handles picking a notification: it closes the dropdown, stores the notification as the view
 * model's current one, then navigates to its detail.
 */
package com.galderen.ai.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.galderen.ai.data.model.Notification
import com.galderen.ai.ui.screens.notification.NotificationViewModel

internal class ProfileScreenNotificationSelected(
	private val notificationViewModel: NotificationViewModel,
	private val onNavigateToNotificationDetail: (Notification) -> Unit,
	private val showNotificationDropdown: MutableState<Boolean>) : (Notification) -> Unit {
	override fun invoke(notification: Notification) {
		showNotificationDropdown.value = false
		// Stored before the navigation callback runs, so the view model already holds it when that
		// callback executes.
		notificationViewModel.setCurrentNotification(notification)
		onNavigateToNotificationDetail(notification)
	}
}
