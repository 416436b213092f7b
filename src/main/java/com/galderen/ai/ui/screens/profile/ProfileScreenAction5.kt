package com.galderen.ai.ui.screens.profile

private object ProfileScreenAction5 : () -> Unit {
	override fun invoke() {
		
	}
}
