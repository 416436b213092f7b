package com.galderen.ai.ui.screens.profile

private object ProfileScreenAction1 : () -> Unit {
	override fun invoke() {
		
	}
}
