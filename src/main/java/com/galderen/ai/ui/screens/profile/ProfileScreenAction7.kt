package com.galderen.ai.ui.screens.profile

private object ProfileScreenAction7 : () -> Unit {
	override fun invoke() {
		
	}
}
