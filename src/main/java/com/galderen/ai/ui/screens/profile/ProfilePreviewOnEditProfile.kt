/*
 * Supplies a zero-argument callback whose invoke does nothing at all.
 */
package com.galderen.ai.ui.screens.profile

internal object ProfilePreviewOnEditProfile : () -> Unit {
	override fun invoke() {
		
	}
}
