package com.galderen.ai.ui.screens.profile

private object ProfileScreenAction4 : () -> Unit {
	override fun invoke() {
		
	}
}
