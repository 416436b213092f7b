/*
 * Flips the notification dropdown flag and asks the view model for recent notifications only when
 * this flip opens it.
 */
package com.galderen.ai.ui.screens.profile

import androidx.compose.runtime.MutableState

import com.galderen.ai.ui.screens.notification.NotificationViewModel

class ProfileScreenBellClick(
	private val notificationViewModel: NotificationViewModel,
	private val showNotificationDropdown: MutableState<Boolean>) : () -> Unit {
	override fun invoke() {
		showNotificationDropdown.value = !showNotificationDropdown.value
		// Checked after the flip, so closing the dropdown skips the reload.
		if (showNotificationDropdown.value) {
			notificationViewModel.loadRecentNotifications()
		}
	}
}
