/*
 * Singleton handler taking no arguments whose invoke performs no work.
 */
package com.galderen.ai.ui.screens.profile

internal object ProfilePreviewOnRecharge : () -> Unit {
	override fun invoke() {
		
	}
}
