package com.galderen.ai.ui.screens.profile

internal object ProfileScreenAction3 : () -> Unit {
	override fun invoke() {
		
	}
}
