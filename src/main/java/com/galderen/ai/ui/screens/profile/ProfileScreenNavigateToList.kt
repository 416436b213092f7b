/*
 * Closes the notification dropdown first, then calls the supplied callback to go to the
 * notification list.
 */
package com.galderen.ai.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ProfileScreenNavigateToList(
	private val onNavigateToNotificationList: () -> Unit,
	private val showNotificationDropdown: MutableState<Boolean>) : () -> Unit {
	override fun invoke() {
		showNotificationDropdown.value = false
		onNavigateToNotificationList()
	}
}
