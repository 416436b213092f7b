/*
 * Provides a callback object with an empty body, so calling it changes nothing.
 */
package com.galderen.ai.ui.screens.profile

internal object ProfilePreviewOnMembership : () -> Unit {
	override fun invoke() {
		
	}
}
