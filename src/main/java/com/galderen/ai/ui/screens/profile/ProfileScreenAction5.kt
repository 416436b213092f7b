package com.galderen.ai.ui.screens.profile

internal object ProfileScreenAction5 : () -> Unit {
	override fun invoke() {
		
	}
}
