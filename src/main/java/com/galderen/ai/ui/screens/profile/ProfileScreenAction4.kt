package com.galderen.ai.ui.screens.profile

internal object ProfileScreenAction4 : () -> Unit {
	override fun invoke() {
		
	}
}
