/*
 * Zero-argument handler whose invoke body is empty, so calling it does nothing.
 */
package com.galderen.ai.ui.screens.profile

internal object ProfileScreenUserInfoAction : () -> Unit {
	override fun invoke() {
		
	}
}
