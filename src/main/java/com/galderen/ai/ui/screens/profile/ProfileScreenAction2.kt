package com.galderen.ai.ui.screens.profile

private object ProfileScreenAction2 : () -> Unit {
	override fun invoke() {
		
	}
}
