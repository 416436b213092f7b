/*
 * An empty () -> Unit object: each invocation returns immediately without side effects.
 */
package com.galderen.ai.ui.screens.profile

internal object ProfilePreviewOnNotificationList : () -> Unit {
	override fun invoke() {
		
	}
}
