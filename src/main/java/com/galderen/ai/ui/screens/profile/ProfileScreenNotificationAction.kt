/*
 * Notification handler that accepts any notification and ignores it entirely.
 */
package com.galderen.ai.ui.screens.profile

import com.galderen.ai.data.model.Notification

internal object ProfileScreenNotificationAction : (Notification) -> Unit {
	override fun invoke(it: Notification) {
		
	}
}
