/*
 * A () -> Unit object whose invoke body is empty and returns at once.
 */
package com.galderen.ai.ui.screens.profile

internal object ProfilePreviewOnTaskCenter : () -> Unit {
	override fun invoke() {
		
	}
}
