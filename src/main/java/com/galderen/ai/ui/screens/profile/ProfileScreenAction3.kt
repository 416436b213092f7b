package com.galderen.ai.ui.screens.profile

private object ProfileScreenAction3 : () -> Unit {
	override fun invoke() {
		
	}
}
