/*
 * Hides the notification dropdown by writing false to the shared flag, whatever its current value.
 */
package com.galderen.ai.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ProfileScreenCloseDropdown(
	private val showNotificationDropdown: MutableState<Boolean>) : () -> Unit {
	override fun invoke() {
		showNotificationDropdown.value = false
	}
}
