package com.galderen.ai.ui.screens.profile

private object ProfileScreenAction6 : () -> Unit {
	override fun invoke() {
		
	}
}
