package com.galderen.ai.ui.screens.profile

import com.galderen.ai.data.model.Notification

private object ProfileScreenNotificationAction : (Notification) -> Unit {
	override fun invoke(it: Notification) {
		
	}
}
