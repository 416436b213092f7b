/*
 * A singleton () -> Unit handler; invoking it has no effect.
 */
package com.galderen.ai.ui.screens.profile

internal object ProfilePreviewOnLogout : () -> Unit {
	override fun invoke() {
		
	}
}
