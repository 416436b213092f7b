package com.galderen.ai.ui.screens.profile

internal object ProfileScreenAction6 : () -> Unit {
	override fun invoke() {
		
	}
}
