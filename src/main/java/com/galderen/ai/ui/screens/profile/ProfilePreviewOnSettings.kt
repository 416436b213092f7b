/*
 * Offers a no-op zero-argument callback as a reusable singleton object.
 */
package com.galderen.ai.ui.screens.profile

internal object ProfilePreviewOnSettings : () -> Unit {
	override fun invoke() {
		
	}
}
